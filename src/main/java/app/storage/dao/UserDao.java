/*
 * Declares user lookup by name, full listing, insert and delete; the plain @Insert keeps Room's
 * default of aborting on a conflicting row.
 */
package app.storage.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import app.core.UserEntity;

import java.util.List;

/**
 * Room DAO for users.
 */
@Dao
public interface UserDao {
    @Query("SELECT * FROM user WHERE userName=?")
    UserEntity findUser(String userName);

    @Query("SELECT * FROM user")
    List<UserEntity> getAllUsers();

    @Insert
    void insertUser(UserEntity user);

    @Delete
    void deleteUser(UserEntity user);
}
