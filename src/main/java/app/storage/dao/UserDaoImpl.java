/*
 * Runs user table operations on a RoomDatabase. Each write runs in its own transaction through
 * adapters built in the constructor and keyed by userName. Each read acquires a pooled query, runs
 * it through DBUtil, maps rows to UserEntity by the userName column, and releases the query in
 * finally.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.UserEntity;

import java.util.ArrayList;
import java.util.List;

public final class UserDaoImpl implements UserDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<UserEntity> __insertionAdapterOfUserEntity;

  public final EntityDeletionOrUpdateAdapter<UserEntity> __deletionAdapterOfUserEntity;

  public UserDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserEntity = new EntityInsertionAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash, such as a second row with a name already stored as
        // key, throw, so insertUser fails instead of overwriting.
        return "INSERT OR ABORT INTO `user` (`userName`) VALUES (?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserEntity value) {
        if (value.userName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.userName);
        }
      }
    };
    this.__deletionAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        // Only userName is bound, so deletion removes whatever row has that name; a null name
        // matches none.
        return "DELETE FROM `user` WHERE `userName` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserEntity value) {
        if (value.userName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.userName);
        }
      }
    };
    // The update adapter is built but never kept
    new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `user` SET `userName` = ? WHERE `userName` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final UserEntity value) {
        if (value.userName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.userName);
        }
        if (value.userName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.userName);
        }
      }
    };
  }

  public void deleteUser(final UserEntity user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the delete for this one entity; deleting a name that isn't stored changes
      // nothing and raises no error.
      __deletionAdapterOfUserEntity.handle(user);
      // Skipped when the delete throws, so endTransaction rolls back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public void insertUser(final UserEntity user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A duplicate or otherwise rejected row makes insert throw here; the exception propagates
      // and the transaction is rolled back.
      __insertionAdapterOfUserEntity.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public UserEntity findUser(final String userName) {
    final String _sql = "SELECT * FROM user WHERE userName=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL, and userName = NULL is never true, so findUser(null) returns
    // null.
    if (userName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final UserEntity _result;
      // Only the first matching row is used; with no match the result is null rather than an
      // exception.
      if(_cursor.moveToFirst()) {
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _result = new UserEntity(_tmpUserName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public List<UserEntity> getAllUsers() {
    final String _sql = "SELECT * FROM user";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      // Presized to the row count; an empty table returns an empty list, never null.
      final List<UserEntity> _result = new ArrayList<UserEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserEntity _item;
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item = new UserEntity(_tmpUserName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to Room's pool even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Not declared in UserDao, so callers need the implementation type to reach this count.
   */
  public int getUserCount() {
    final String _sql = "SELECT COUNT(*) from user";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields exactly one row even for an empty table, giving 0 through getInt; the else
      // branch is only a fallback.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
