/*
 * Declares one insert for host devices; REPLACE makes a clash with an existing key overwrite that
 * row.
 */
package app.storage.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import app.core.HostDeviceEntity;

/**
 * Room DAO for host devices.
 */
@Dao
public interface HostDeviceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HostDeviceEntity hostDevice);
}
