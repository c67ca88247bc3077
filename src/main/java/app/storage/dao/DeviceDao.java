/*
 * Room DAO interface for devices; it declares no methods.
 */
package app.storage.dao;

import androidx.room.Dao;

@Dao
public interface DeviceDao {
}
