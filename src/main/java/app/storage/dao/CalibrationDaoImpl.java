package app.storage.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.CalibrationEntity;

public final class CalibrationDaoImpl implements CalibrationDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<CalibrationEntity> __insertionAdapterOfCalibrationEntity;

  public CalibrationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCalibrationEntity = new EntityInsertionAdapter<CalibrationEntity>(__db) {
      @Override
      public String createQuery() {
        // A calibrationId of 0 becomes NULL through nullif, so SQLite assigns a new row id; OR
        // REPLACE overwrites any row already holding a nonzero id.
        return "INSERT OR REPLACE INTO `calibration` (`calibrationId`,`userName`,`gesturesJson`,`scale`,`bias`,`hand`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CalibrationEntity value) {
        // Always bound as a long because the id is a primitive; 0 here means "new row", per the
        // nullif in the query.
        statement.bindLong(1, value.calibrationId);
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
        statement.bindDouble(4, value.scale);
        statement.bindDouble(5, value.bias);
        // Placeholder order must match the column list in createQuery: id, userName, gesturesJson,
        // scale, bias, hand.
        statement.bindLong(6, value.hand);
      }
    };
  }
}
