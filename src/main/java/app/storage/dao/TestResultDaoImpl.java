/*
 * Builds Room insert and delete adapters for the test_result table, binding a TestResultEntity's
 * numeric id and its four nullable text fields. Both adapters are exposed as fields, and the class
 * adds no methods.
 */
package app.storage.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.TestResultEntity;

public final class TestResultDaoImpl implements TestResultDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<TestResultEntity> __insertionAdapterOfTestResultEntity;

  public final EntityDeletionOrUpdateAdapter<TestResultEntity> __deletionAdapterOfTestResultEntity;

  public TestResultDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTestResultEntity = new EntityInsertionAdapter<TestResultEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL so the database assigns the key. OR FAIL makes a
        // clash with an existing id, say 5, raise an error instead of replacing row 5.
        return "INSERT OR FAIL INTO `test_result` (`id`,`userName`,`testedHand`,`expectedGesture`,`resultGesture`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final TestResultEntity value) {
        statement.bindLong(1, value.id);
        if (value.userName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.userName);
        }
        if (value.testedHand == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.testedHand);
        }
        if (value.expectedGesture == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.expectedGesture);
        }
        if (value.resultGesture == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.resultGesture);
        }
      }
    };
    this.__deletionAdapterOfTestResultEntity = new EntityDeletionOrUpdateAdapter<TestResultEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so an entity still holding id 0 deletes only a row whose
        // id is 0, if there is one.
        return "DELETE FROM `test_result` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final TestResultEntity value) {
        statement.bindLong(1, value.id);
      }
    };
  }
}
