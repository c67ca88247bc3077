package app.storage.dao;

import androidx.room.Dao;

/**
 * Room DAO for users; it declares no query methods of its own.
 */
@Dao
public interface UserDao {
}
