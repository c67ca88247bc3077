/*
 * Logs the outcome of a user upload under the uploadUsers tag, and the UserManager given to the
 * constructor is not kept.
 */
package app.user;

import RenvoRia.cloud.UploadUsersCallback;

import android.util.Log;

public class UploadCallback implements UploadUsersCallback {
    public UploadCallback(UserManager userManager) {

    }

    @Override
    public void onFailure(String message) {
        Log.d("uploadUsers", "onFailure: " + message);
    }

    @Override
    public void onResponse(String message) {
        Log.d("uploadUsers", "onResponse: " + message);
    }
}
