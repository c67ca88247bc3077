package app.storage.dao;

import androidx.room.Dao;

/**
 * Room DAO for host devices; it declares no query methods of its own.
 */
@Dao
public interface HostDeviceDao {
}
