package app.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Collections;

import RenvoRia.HandType;
import RenvoRia.cloud.Client;
import RenvoRia.cloud.UploadUsersCallback;
import RenvoRia.cloud.model.Calibration;
import RenvoRia.cloud.model.User;
import app.user.CalibrationStore;

@Entity(tableName = "user")
public class UserEntity {
    @PrimaryKey
    @NonNull
    public String userName;

    public UserEntity(String userName) {
        this.userName = userName;
    }

    /** Saves this user with its calibration of each hand in the cloud account that is signed in. */
    public void uploadToCloud(Context context, UploadUsersCallback callback) {
        String token = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).getString("TOKEN", null);
        if (token == null) return;
        User user = new User(userName, cloudCalibration(context, HandType.Left), cloudCalibration(context, HandType.Right));
        Client.saveUsersInCloud(token, Collections.singletonList(user), callback);
    }

    private Calibration cloudCalibration(Context context, HandType hand) {
        CalibrationEntity calibration = CalibrationStore.getInstance(context).loadCalibration(userName, hand);
        return calibration == null ? null : new Calibration(calibration.gesturesJson, calibration.scale, calibration.bias);
    }
}
