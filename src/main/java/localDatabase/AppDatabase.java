package localDatabase;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.core.CalibrationEntity;
import app.core.DeviceEntity;
import app.core.HostDeviceEntity;
import app.core.TestResultEntity;
import app.core.UserEntity;
import app.storage.dao.CalibrationDao;
import app.storage.dao.DeviceDao;
import app.storage.dao.HostDeviceDao;
import app.storage.dao.TestResultDao;
import app.storage.dao.UserDao;

/**
 * The app's database. Its callers query it on the main thread. AppDatabase_Impl is its Room
 * implementation.
 */
@Database(entities = {UserEntity.class, CalibrationEntity.class, DeviceEntity.class, HostDeviceEntity.class,
        TestResultEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Changing the file name opens a new, empty database.
    public static final String NAME = "galsafen.db";
    public static AppDatabase instance;

    // Synchronized, so the process has one instance even when several threads call this at once.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the database from holding on to an activity. Without
            // allowMainThreadQueries, Room throws IllegalStateException on main-thread access.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, NAME)
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract UserDao getUserDao();

    public abstract CalibrationDao getCalibrationDao();

    public abstract DeviceDao getDeviceDao();

    public abstract HostDeviceDao getHostDeviceDao();

    public abstract TestResultDao getTestResultDao();
}
