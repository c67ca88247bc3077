/*
 * Keeps each user's calibration for each hand in the Room database and moves it between the
 * database, the connected Galsafen, the Users folder on external storage and the cloud. Queries
 * and inserts go through the database handle and insertion adapter of the generated calibration
 * DAO, so the SQL is written here. The static currentHand is shared state: getInstance seeds it
 * from preferences, setCurrentHand changes it, and saveCalibrationLocally and
 * UserManager.setCurrentUser read it to pick the row. Loading a calibration into a device goes
 * through initUserCalibration. Saving one from a device goes through saveCalibrationLocally, which
 * in turn calls addCalibration.
 */
package app.user;

import RenvoRia.GestureType;
import RenvoRia.HandType;
import RenvoRia.Galsafen;
import RenvoRia.cloud.UploadUsersCallback;

import activity.MainActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.storage.dao.CalibrationDaoImpl;

import app.core.CalibrationEntity;
import app.core.UserEntity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;

import localDatabase.AppDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalibrationStore {

    /**
     * Set by the first getInstance call and never cleared, so every later caller shares this store
     * and its context.
     */
    public static CalibrationStore instance;

    /**
     * Hand used by the methods that do not take one as an argument.
     */
    public static HandType currentHand = HandType.Left;
    public Context context;

    public CalibrationStore(Context context) {
        this.context = context;
    }

    public static CalibrationStore getInstance(Context context) {
        if (instance == null) {
            // Reads the hand that setCurrentHand saves as an ordinal. A stored 0 selects Left and
            // any other value selects Right; a missing key gives 0, so Left.
            int lastUsedHand = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE)
                    .getInt("LAST_USER_HAND", 0);
            if (lastUsedHand == 0)
                currentHand = HandType.Left;
            else
                currentHand = HandType.Right;
            // The context of this first call is kept, and the context arguments of later calls are
            // ignored.
            instance = new CalibrationStore(context);
        }
        return instance;
    }


    /**
     * Inserts one row inside a transaction. The finally block always ends the transaction, so an
     * insert that throws is rolled back and the exception still propagates.
     */
    public void addCalibration(CalibrationEntity calibrationEntity) {
        Log.d("addCalibration", "calibration to add: " + calibrationEntity.calibrationId + ": " + calibrationEntity.userName);
        // Only logs whether the calibration's user is stored; the insert goes ahead either way.
        Log.d("addCalibration", "is calibration's user name exist in users: " + (AppDatabase.getInstance(UserManager.getInstance(context).context)
                .getUserDao().findUser(calibrationEntity.userName) != null));
        CalibrationDaoImpl calibrationDao = (CalibrationDaoImpl) AppDatabase.getInstance(context).getCalibrationDao();
        calibrationDao.__db.assertNotSuspendingTransaction();
        calibrationDao.__db.beginTransaction();
        try {
            calibrationDao.__insertionAdapterOfCalibrationEntity.insert(calibrationEntity);
            calibrationDao.__db.setTransactionSuccessful();
        } finally {
            calibrationDao.__db.endTransaction();
        }
        Log.d("addCalibration", loadCalibrations(calibrationEntity.userName).toArray().toString());
    }

    public void setCurrentHand(HandType hand) {
        Galsafen galsafen = null;
        // Only the first connected Galsafen gets the hand; with none connected only the static field
        // and preferences change.
        if (GalsafenInspire.instance.deviceManager.devices.size() > 0)
            galsafen = GalsafenInspire.instance.deviceManager.devices.get(0);
        if (galsafen != null)
            galsafen.getCalibration().setHand(hand);
        currentHand = hand;
        String id = UserManager.getInstance(context).currentUser.userName;
        // Reloads the stored calibration for the new hand; does nothing when MainActivity has no
        // Galsafen.
        CalibrationStore.getInstance(context).initUserCalibration(id, currentHand, MainActivity.getGalsafen());
        SharedPreferences preferences = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
        preferences.edit().putInt("LAST_USER_HAND", hand.ordinal()).apply();
    }

    /**
     * Copies the Galsafen's gesture table, scale and bias into the current user's row for
     * currentHand, creating the row when there is none.
     */
    public void saveCalibrationLocally(Galsafen galsafen) {
        String gesturesJson = galsafen.getCalibration().getJsonGesturesCalibration();
        Log.d("saveCalibrationLocally", gesturesJson);
        float scale = galsafen.getCalibration().getScale();
        float bias = galsafen.getCalibration().getBias();
        UserEntity user = UserManager.getInstance(context).currentUser;
        // The row is found by the current user and the static currentHand, so what is written
        // follows the last setCurrentHand.
        CalibrationEntity calibration = loadCalibration(UserManager.getInstance(context).currentUser.userName, currentHand);
        if (calibration != null) {
            calibration.gesturesJson = gesturesJson;
            calibration.bias = bias;
            calibration.scale = scale;
            // The loaded row keeps its calibrationId, so this insert carries the existing key
            // rather than a new one.
            addCalibration(calibration);
            Log.d("saveCalibrationLocally", "updated calibration " + calibration.calibrationId);
        } else {
            Log.d("saveCalibrationLocally","created new calibration ");
            addCalibration(new CalibrationEntity(user.userName, gesturesJson, scale, bias, currentHand.ordinal()));
        }
        int usersCount = AppDatabase.getInstance(context).getUserDao().getAllUsers().size();
        // File and cloud work is skipped only when exactly one user is stored and it is named
        // Default. One user named Default skips it; two users, or one user with another name, go
        // ahead.
        if (usersCount != 1 || !user.userName.equals("Default")) {
            // The hand name is lowercased, which gives the same left.json or right.json name that
            // initUserCalibration touches.
            galsafen.getCalibration().saveCalibration(user.userName, currentHand.name().toLowerCase());
            UserManager.getInstance(context).currentUser.uploadToCloud(context, new UploadUsersCallback() {
                        @Override
                        public void onFailure(String message) {
                            // An upload failure signs the app out, since clearing TOKEN makes
                            // UserManager.isSignedIn return false.
                            SharedPreferences preferences = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
                            preferences.edit().putString("TOKEN", null).apply();
                            preferences.edit().putBoolean("IS_SIGNED_IN", false).apply();
                            Log.d("saveCalibInCloud", "onFailure: " + message);
                        }

                        @Override
                        public void onResponse(String message) {
                            Log.d("saveCalibInCloud", "onResponse: " + message);
                        }
                    }
            );
        }
    }

    /**
     * Returns every stored calibration of the user for both hands, or an empty list. A null name
     * binds SQL NULL, and userName=NULL is never true, so it matches no rows.
     */
    public List<CalibrationEntity> loadCalibrations(String userName) {
        CalibrationDaoImpl calibrationDao = (CalibrationDaoImpl) AppDatabase.getInstance(context).getCalibrationDao();
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM calibration WHERE userName=?", 1);
        if (userName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, userName);
        }
        calibrationDao.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(calibrationDao.__db, query, false, null);
        ArrayList<CalibrationEntity> calibrations;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "calibrationId");
            int userNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userName");
            int gesturesJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "gesturesJson");
            int scaleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scale");
            int biasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bias");
            int handIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hand");
            calibrations = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CalibrationEntity calibration = new CalibrationEntity(cursor.getString(userNameIndex), cursor.getString(gesturesJsonIndex),
                        cursor.getFloat(scaleIndex), cursor.getFloat(biasIndex), cursor.getInt(handIndex));
                calibration.calibrationId = cursor.getInt(idIndex);
                calibrations.add(calibration);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return calibrations;
    }

    /**
     * Returns the row for this user and hand, or null when there is none. The hand is matched by
     * its ordinal, the value saveCalibrationLocally stores.
     */
    public CalibrationEntity loadCalibration(String userName, HandType hand) {
        CalibrationDaoImpl calibrationDao = (CalibrationDaoImpl) AppDatabase.getInstance(context).getCalibrationDao();
        int handOrdinal = hand.ordinal();
        CalibrationEntity calibration = null;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM calibration WHERE userName=? AND hand=?", 2);
        if (userName == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, userName);
        }
        query.bindLong(2, handOrdinal);
        calibrationDao.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(calibrationDao.__db, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "calibrationId");
            int userNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userName");
            int gesturesJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "gesturesJson");
            int scaleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "scale");
            int biasIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bias");
            int handIndex = CursorUtil.getColumnIndexOrThrow(cursor, "hand");
            // Only the first row is read; any other rows for the same user and hand are ignored.
            if (cursor.moveToFirst()) {
                calibration = new CalibrationEntity(cursor.getString(userNameIndex), cursor.getString(gesturesJsonIndex),
                        cursor.getFloat(scaleIndex), cursor.getFloat(biasIndex), cursor.getInt(handIndex));
                calibration.calibrationId = cursor.getInt(idIndex);
            }
        } finally {
            cursor.close();
            query.release();
        }
        return calibration;
    }


    /**
     * A null Galsafen returns before any lookup or file change, as happens in setCurrentHand when
     * MainActivity has no Galsafen.
     */
    public void initUserCalibration(String userName, HandType hand, Galsafen galsafen) {
        if (galsafen == null)
            return;
        UserEntity user = AppDatabase.getInstance(UserManager.getInstance(context).context).getUserDao().findUser(userName);
        CalibrationEntity calibration = loadCalibration(userName, hand);
        if (user != null) {
            String folder = user.userName;
            String handName = hand.name().toLowerCase();
            // Only for a user found in the database: creates the user's folder if needed and sets
            // the folder's modification time to now, and the hand file's time too when that file
            // exists.
            File usersDir = new File(Environment.getExternalStorageDirectory() + "/Galsafen/Users/");
            File file = new File(Environment.getExternalStorageDirectory() + "/Galsafen/Users/" + folder);
            // A user name such as ../x would resolve outside Users, so it fails this check and no
            // folder is created or touched.
            if (isInsideFolder(usersDir, file)) {
                if (!file.exists())
                    file.mkdirs();
                String path = file.getPath() + "/" + handName + ".json";
                long time = Calendar.getInstance().getTimeInMillis();
                file.setLastModified(time);
                Log.d("last modified file", "" + file.getName() + " , time in millis: " + time);
                File calibFile = new File(path);
                if (calibFile.exists()) {
                    calibFile.setLastModified(time);
                    Log.d("last modified file", "" + calibFile.getName() + " , time in millis: " + time);
                }
            }
        }
        if (calibration != null) {
            galsafen.getCalibration().initCalibration(calibration.gesturesJson, calibration.scale, calibration.bias);
            Log.d("app init calibration", calibration.gesturesJson);
        } else {
            // With no stored row, the Galsafen gets a fresh table, proportional scale and bias and
            // a None calibration, and is marked not ready.
            Log.d("app init calibration", "using default classifier");
            galsafen.getCalibration().initCalibrationTable();
            galsafen.getCalibration().initProportionalScaleBias();
            galsafen.getCalibration().calibrateGesture(GestureType.None);
            galsafen.getCalibration().setIsCalibrationReady(false);
        }
    }

    /**
     * True only when the canonical path of file lies below base. Appending the separator means
     * that base itself, or a sibling such as Users2 next to Users, does not count. An IOException
     * while resolving either path also gives false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
