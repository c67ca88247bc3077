package app.ui.handlers;

import android.view.View;
import android.widget.AdapterView;

import activity.MainActivity;
import activity.TestAccuracyActivity;

import app.core.UserEntity;
import app.user.UserManager;

import java.util.List;

/**
 * Makes the chosen user the current one, so TestAccuracyActivity shows that user's stored
 * results. The item position indexes the users list the spinner was filled from.
 */
public class TestAccuracyUserSpinnerListener implements AdapterView.OnItemSelectedListener {
    public TestAccuracyActivity activity;
    public List<UserEntity> users;

    public TestAccuracyUserSpinnerListener(TestAccuracyActivity activity, List<UserEntity> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        UserManager.getInstance(activity).setCurrentUser(users.get(position), MainActivity.getGalsafen());
        activity.currentUserName = users.get(position).userName;
        activity.refreshAccuracy();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
