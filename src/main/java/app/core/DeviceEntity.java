package app.core;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The name the user gave a wristband. */
@Entity(tableName = "device")
public class DeviceEntity {
    /**
     * There is one row per wristband address.
     */
    @PrimaryKey
    @NonNull
    public String address;
    public String name;

    public DeviceEntity(String address, String name) {
        this.address = address;
        this.name = name;
    }
}
