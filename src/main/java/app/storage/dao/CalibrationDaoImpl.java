/*
 * Stores and loads calibration rows through Room's SQLite layer. The constructor builds an
 * insert-or-replace adapter that binds a CalibrationEntity field by field and keeps it in a field
 * for callers. loadAllCalibrationsDAO reads every row back, mapping columns by name into new
 * entities.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.CalibrationEntity;

import java.util.ArrayList;
import java.util.List;

public final class CalibrationDaoImpl implements CalibrationDao {
  public final RoomDatabase __db;

  /**
   * Reusable insert statement that binds the six columns in the order createQuery lists them.
   */
  public final EntityInsertionAdapter<CalibrationEntity> __insertionAdapterOfCalibrationEntity;

  public CalibrationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCalibrationEntity = new EntityInsertionAdapter<CalibrationEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, which lets an integer row-id key take a fresh
        // value. Any other id, say 7, is written as given, and OR REPLACE then overwrites an
        // existing row 7.
        return "INSERT OR REPLACE INTO `calibration` (`calibrationId`,`userName`,`gesturesJson`,`scale`,`bias`,`hand`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CalibrationEntity value) {
        statement.bindLong(1, value.calibrationId);
        // bindString rejects null, so null text fields are bound as SQL NULL instead.
        if (value.userName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.userName);
        }
        if (value.gesturesJson == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.gesturesJson);
        }
        // The float fields widen to double here and are read back with getFloat, so they keep only
        // float precision.
        statement.bindDouble(4, value.scale);
        statement.bindDouble(5, value.bias);
        statement.bindLong(6, value.hand);
      }
    };
  }

  public List<CalibrationEntity> loadAllCalibrationsDAO() {
    final String _sql = "SELECT * FROM calibration";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, and a missing column throws
      // instead of reading the wrong slot.
      final int _cursorIndexOfCalibrationId = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfGesturesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "gesturesJson");
      final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
      final int _cursorIndexOfBias = CursorUtil.getColumnIndexOrThrow(_cursor, "bias");
      final int _cursorIndexOfHand = CursorUtil.getColumnIndexOrThrow(_cursor, "hand");
      final List<CalibrationEntity> _result = new ArrayList<CalibrationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CalibrationEntity _item = new CalibrationEntity(_cursor.getString(_cursorIndexOfUserName),
            _cursor.getString(_cursorIndexOfGesturesJson), _cursor.getFloat(_cursorIndexOfScale),
            _cursor.getFloat(_cursorIndexOfBias), _cursor.getInt(_cursorIndexOfHand));
        // The constructor takes no id, so the key is set afterwards from the row.
        _item.calibrationId = _cursor.getInt(_cursorIndexOfCalibrationId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping throws; an empty table
      // simply yields an empty list.
      _cursor.close();
      _statement.release();
    }
  }
}
