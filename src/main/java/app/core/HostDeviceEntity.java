package app.core;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A computer that a wristband (its parent device) controls. */
@Entity(tableName = "hostDevice")
public class HostDeviceEntity {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "address")
    public String hostAddress;
    public String name;
    public String parentDeviceAddress;

    public HostDeviceEntity(String hostAddress, String name, String parentDeviceAddress) {
        this.hostAddress = hostAddress;
        this.name = name;
        this.parentDeviceAddress = parentDeviceAddress;
    }
}
