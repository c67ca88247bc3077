/*
 * Handles the answer to the cloud user download that UserManager.syncWithCloud starts. On failure
 * it signs the app out by clearing TOKEN and IS_SIGNED_IN, then shows the message. On response it
 * makes sure each downloaded user is stored locally and writes each hand's calibration both to a
 * file and to the database. It then switches to the first stored user and calls the shared users
 * listener.
 */
package app.user;

import RenvoRia.cloud.GetUsersCallback;
import RenvoRia.cloud.model.User;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import app.core.UserEntity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;

import java.io.File;
import java.util.List;

import localDatabase.AppDatabase;

public class UsersDownloadCallback implements GetUsersCallback {
    public final UserManager owner;
    public UsersDownloadCallback(UserManager owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(String message) {
        owner.context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", null).apply();
        owner.context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putBoolean("IS_SIGNED_IN", false).apply();
        Log.d("downloadUsers", "onFailure: " +message);
        Toast.makeText(owner.context,message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(List<User> users) {
        String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galsafen/Users/";
        File file = new File(parentPath);
        if (file.exists())
            file.delete();
        Log.d("downloadUsers", "onResponse: "+users);
        for (User user : users) {
            // Users already stored are reused. A missing one is inserted and then read back, so
            // the stored entity is the one used.
            UserEntity userEntity = AppDatabase.getInstance(owner.context).getUserDao().findUser(user.getName());
            if (userEntity == null) {
                AppDatabase.getInstance(owner.context).getUserDao().insertUser(new UserEntity(user.getName()));
                userEntity = AppDatabase.getInstance(owner.context).getUserDao().findUser(user.getName());
            }
            if (userEntity == null) {
                //if after we added him locally still no user exist, so don't continue.
                continue;
            }
            // A hand without a calibration is skipped, which leaves any row already stored for
            // that hand unchanged.
            if (user.getLeftCalibration() != null) {
                // save file in external storage ( Galsafen/Users/<userName>/left.json)
                owner.saveCalibrationFile(user.getName(), "left", user.getLeftCalibration());
                // save in sqlite local database.
                owner.saveCalibrationInDb(userEntity.userName, 0, user.getLeftCalibration());
            }
            if (user.getRightCalibration() != null) {
                // save file in external storage ( Galsafen/Users/<userName>/right.json)
                owner.saveCalibrationFile(user.getName(), "right", user.getRightCalibration());
                // save in sqlite local database.
                owner.saveCalibrationInDb(userEntity.userName, 1, user.getRightCalibration());
            }
        }
        // Switches to the first stored user, when there is one.
        if (owner.getUsers().size() > 0)
            owner.setCurrentUser(owner.getUsers().get(0), GalsafenInspire.instance.deviceManager.getCurrentGalsafen());
        // Runs after the current user has been switched, so the listener sees the updated users
        // and current user.
        if (UserManager.usersListener != null) {
            UserManager.usersListener.perform();
        }
    }
}
