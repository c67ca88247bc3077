/*
 * Builds the settings page: app version, an account row that opens AccountActivity, a debug
 * switch, and a link to TestAccuracyActivity. The debug switch writes MainActivity.runMode
 * directly, so other code reading that static field sees the change at once. The version text is
 * refreshed on each resume. The account row is refreshed from UserManager's sign-in state whenever
 * the fragment becomes visible.
 */
package activity;

import RenvoRia.Galsafen;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import app.user.UserManager;

public class SettingsFragment extends Fragment {

    public TextView versionText;
    public Switch debugSwitch;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        versionText = view.findViewById(R.id.txtAppVersion);
        debugSwitch = view.findViewById(R.id.switchDebugMode);
        view.findViewById(R.id.txtEmail).setOnClickListener(v -> startActivity(new Intent(getActivity(), AccountActivity.class)));

        // 5 selects debug mode, 2 the normal mode
        debugSwitch.setChecked((MainActivity.runMode == 5));
        // Switching off always writes 2, even if runMode held some other value before.
        debugSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) MainActivity.runMode = 5;
            else MainActivity.runMode = 2;
        });
        view.findViewById(R.id.txtTestAccuracy).setOnClickListener(v -> startActivity(new Intent(getActivity(), TestAccuracyActivity.class)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        versionText.setText(getAppVersion(getActivity().getPackageManager()));
        if(GalsafenInspire.instance.connectionStateChecker.connectedDevices.size() > 0) {
            Galsafen galsafen = GalsafenInspire.instance.connectionStateChecker.connectedDevices.get(0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Visibility can be reported before onCreateView. With no view there is nothing to
            // update, and the row keeps its inflated state until the next visible hint.
            if(getView() == null) return;
            ImageView accountImage = getView().findViewById(R.id.imgAccount);
            TextView accountText = getView().findViewById(R.id.txtEmail);
            if(UserManager.getInstance(getContext()).isSignedIn()) {
                accountImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_account_blue));
                // The shown address comes from MainActivity's static userEmail, not from
                // UserManager.
                accountText.setText(MainActivity.userEmail);
            }
            else {
                accountImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_account_grey));
                accountText.setText("Sign in");
            }
        }
    }

    private String getAppVersion(PackageManager packageManager) {
        String version;
        try {
            PackageInfo info = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("App Version", "Cannot read app version");
            e.printStackTrace();
            version = "0.0.0.0";
        }
        return version;
    }
}
