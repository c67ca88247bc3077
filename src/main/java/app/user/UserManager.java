package app.user;

import RenvoRia.Galsafen;
import RenvoRia.cloud.Client;
import RenvoRia.cloud.DeleteUserCallback;
import RenvoRia.cloud.model.Calibration;

import activity.MainActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import app.core.ActionCallback;
import app.core.CalibrationEntity;
import app.core.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import localDatabase.AppDatabase;

public class UserManager {
    public static  UserManager instance;
    public static UserEntity currentUser;
    public Context context;
    public static ActionCallback usersListener = null;
    public static SharedPreferences preferences;

    public UserManager(Context context, UserEntity currentUser) {
        this.context = context;
        // Writes the static field, so every instance shares one current user.
        this.currentUser = currentUser;
    }

    public static UserManager getInstance(Context context)
    {
        if(instance==null)
        {
            preferences = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
            String userName = preferences.getString("LAST_USER_NAME", "");
            // An empty stored name means no user was chosen yet; falls back to the first user, or
            // a new "Default" user when none exist (as removeUser does).
            currentUser = AppDatabase.getInstance(context).getUserDao().findUser(userName);
            if(currentUser==null&&AppDatabase.getInstance(context).getUserDao().getAllUsers().size()>0)
            {
                currentUser = AppDatabase.getInstance(context).getUserDao().getAllUsers().get(0);
            }
            if(currentUser==null) currentUser = new UserEntity("Default");
            instance=new UserManager(context,currentUser);
        }
        return instance;
    }

    /*
     * Remove user:
     * 1) remove user from local sqlite database.
     * 2) if ( deleted user was current user ):
     *       - set the first remaining user, or a new "Default" user, as current user.
     *       - update shared preferences.
     * 3) if signed in, remove user from the cloud account.
     **/
    public void removeUser(UserEntity user) {
        // Compared before deletion, since the current user can no longer be found afterwards.
        boolean changeUser = currentUser.userName.equals(user.userName);
        AppDatabase.getInstance(context).getUserDao().deleteUser(user);

        if (changeUser) {
            if (getUsers().size() > 0)
                setCurrentUser(getUsers().get(0), MainActivity.getGalsafen());
            else
                setCurrentUser(new UserEntity("Default"), MainActivity.getGalsafen());
        }

        if (isSignedIn()) {
            String token = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).getString("TOKEN", null);
            Client.deleteUser(token, user.userName, new DeleteUserCallback() {
                @Override
                public void onResponse(String json) {
                    Log.d("deleteUser", "onResponse: " + json);
                }

                @Override
                public void onFailure(String message) {
                    Log.d("deleteUser", "onFailure: " + message);
                }
            });
        }
    }

    public void syncWithCloud() {
        if (isSignedIn()) {
            for (UserEntity user : getUsers()) {
                user.uploadToCloud(context, new UploadCallback(this));
            }
        }

        // Download runs after the uploads are started, using the token read here.
        String token = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).getString("TOKEN", null);
        if (isSignedIn())
            Client.downloadUsers(token, new UsersDownloadCallback(this));
    }

    public boolean isSignedIn() {
        String token = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).getString("TOKEN", null);
        return token != null;
    }

    public void addUser(UserEntity user) {
        AppDatabase.getInstance(context).getUserDao().insertUser(user);
        // Assumes getAllUsers returns the new user last; no calibration is loaded since no Galsafen
        // is passed.
        setCurrentUser(getUsers().get(getUsers().size() - 1), null);
    }

    /*
     * Set current user:
     * 1) set user we sent for current user.
     * 2) update shared preferences and remember the user name as last used user.
     * 3) initialize user saved calibration to galsafen.
     **/
    public void setCurrentUser(UserEntity user, Galsafen galsafen) {
        currentUser = user;
        // Relies on preferences set in getInstance, so getInstance must run first.
        preferences.edit().putString("LAST_USER_NAME", user.userName).apply();
        Log.d("setCurrentUser", "id = "+user.userName+" name ="+user.userName);
        if (galsafen != null) {
            CalibrationStore.getInstance(context).initUserCalibration(user.userName, CalibrationStore.getInstance(context).currentHand, galsafen);
        }
    }

    /**
     * The current user. The "Default" user that getInstance or removeUser gives while no user is
     * stored is stored here first, so that what is kept under its name (test results) finds it.
     */
    public UserEntity getCurrentUser() {
        if (AppDatabase.getInstance(context).getUserDao().findUser(currentUser.userName) == null) {
            AppDatabase.getInstance(context).getUserDao().insertUser(currentUser);
        }
        return currentUser;
    }

    public List<UserEntity> getUsers() {
        return AppDatabase.getInstance(context).getUserDao().getAllUsers();
    }

    public final void saveCalibrationInDb(String userId, int hand, Calibration calib) {
        CalibrationEntity calibration = new CalibrationEntity(userId, calib.getGesturesJson(), calib.getScale(), calib.getBias(), hand);
        CalibrationStore.getInstance(context).addCalibration(calibration);
        Log.d("saveCalibInLocalDB","for userId "+userId+" ,"+hand+" hand");
    }

    public final void saveCalibrationFile(String userName, String handType, Calibration calib) {
        String root = Environment.getExternalStorageDirectory() + "/Galsafen/Users/";

        File sd = new File( root+ userName + "/" + handType+".json");

        try {
            // Blocks names that resolve outside Users; the file is written with the platform's
            // default charset.
            if (!isInsideFolder(new File(root), sd)) {
                Log.w("ExternalStorage", "Not writing " + sd + " outside " + root);
                return;
            }
            sd.getParentFile().mkdirs();
            try (OutputStream fOut = new FileOutputStream(sd)) {
                fOut.write(calib.toString().getBytes());
            }
            Log.d("saveCalibration","for "+userName+","+handType+" hand");
            long time = Calendar.getInstance().getTimeInMillis();
            sd.setLastModified(time);
            sd.getParentFile().setLastModified(time);
            Log.d("last modified folder","" +  sd.getParentFile().getName() + " , time in millis: "+time);
            Log.d("last modified file","" +  sd.getName() + " , time in millis: "+time);

        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + sd, e);
        }
    }

    /**
     * Needs the separator suffix so a folder prefix alone does not count as inside.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
    }
}
