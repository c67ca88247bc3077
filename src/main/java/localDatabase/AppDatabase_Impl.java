package localDatabase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.storage.dao.CalibrationDao;
import app.storage.dao.CalibrationDaoImpl;
import app.storage.dao.DeviceDao;
import app.storage.dao.DeviceDaoImpl;
import app.storage.dao.HostDeviceDao;
import app.storage.dao.HostDeviceDaoImpl;
import app.storage.dao.TestResultDao;
import app.storage.dao.TestResultDaoImpl;
import app.storage.dao.UserDao;
import app.storage.dao.UserDaoImpl;

import java.util.HashMap;

/**
 * Room's implementation of AppDatabase, in the form Room generates it: the schema of the five
 * tables and one DAO of each.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each name must match a CREATE statement below; drop, clear and the invalidation tracker all
   * use this list.
   */
  private static final String[] TABLES = {"user", "calibration", "device", "hostDevice", "test_result"};

  private volatile UserDao _userDao;

  private volatile CalibrationDao _calibrationDao;

  private volatile DeviceDao _deviceDao;

  private volatile HostDeviceDao _hostDeviceDao;

  private volatile TestResultDao _testResultDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 must match the version in @Database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`userName` TEXT NOT NULL, PRIMARY KEY(`userName`))");
        // AUTOINCREMENT never reuses an id, even after rows are deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `calibration` (`calibrationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userName` TEXT, `gesturesJson` TEXT, `scale` REAL NOT NULL, `bias` REAL NOT NULL, `hand` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device` (`address` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`address`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `hostDevice` (`address` TEXT NOT NULL, `name` TEXT, `parentDeviceAddress` TEXT, PRIMARY KEY(`address`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `test_result` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userName` TEXT, `testedHand` TEXT, `expectedGesture` TEXT, `resultGesture` TEXT)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database has to be stored before the tracker is set up on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "galsafen-1", "galsafen-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No views and no shadow tables: each table is tracked under its own name.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries are allowed, which AppDatabase allows.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All tables are emptied in one transaction, so a failure leaves none of them half cleared.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public synchronized UserDao getUserDao() {
    // Each DAO is made once, on first use; synchronized gives concurrent first callers the same
    // one.
    if (_userDao == null) {
      _userDao = new UserDaoImpl(this);
    }
    return _userDao;
  }

  @Override
  public synchronized CalibrationDao getCalibrationDao() {
    if (_calibrationDao == null) {
      _calibrationDao = new CalibrationDaoImpl(this);
    }
    return _calibrationDao;
  }

  @Override
  public synchronized DeviceDao getDeviceDao() {
    if (_deviceDao == null) {
      _deviceDao = new DeviceDaoImpl(this);
    }
    return _deviceDao;
  }

  @Override
  public synchronized HostDeviceDao getHostDeviceDao() {
    if (_hostDeviceDao == null) {
      _hostDeviceDao = new HostDeviceDaoImpl(this);
    }
    return _hostDeviceDao;
  }

  @Override
  public synchronized TestResultDao getTestResultDao() {
    if (_testResultDao == null) {
      _testResultDao = new TestResultDaoImpl(this);
    }
    return _testResultDao;
  }
}
