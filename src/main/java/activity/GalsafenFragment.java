/*
 * Runs the device tab inside MainActivity. It shows the current user and hand, and when no known
 * Galsafen is connected it compares bonded Bluetooth devices with the device manager's list.
 * Depending on how many of each exist, it unpairs and closes them all, reconnects the one bonded
 * device that matches the one known device, or offers a scan dialog. It registers itself as
 * UserManager's listener so that perform() refreshes the header, and it clears that registration
 * in onDestroy. Resuming or becoming visible reopens the screen for currentTab, while pausing or
 * being hidden calls MainActivity.disableCallbacks.
 */
package activity;

import RenvoRia.Galsafen;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.ActionCallback;
import app.core.DataType;
import app.core.MessageDialog;
import app.user.CalibrationStore;
import app.user.UserManager;

import helper.base.app.core.common.util.DeviceUtils;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import java.util.ArrayList;

/**
 * Main tab for the device. It shows the current user and hand, and on creation tries to settle on
 * a single paired and connected Galsafen or offers to scan. Views and the current tab are static, so
 * they are shared by all instances, including INSTANCE.
 */
public class GalsafenFragment extends Fragment implements ActionCallback {

    /**
     * A static instance that shares the static views and currentTab with every other instance.
     */
    public static final GalsafenFragment INSTANCE = new GalsafenFragment();

    public MainActivity mainActivity;
    public Context context;
    /**
     * These static views are overwritten by each onCreateView, so they always point at the views
     * of the last inflated instance.
     */
    public static View rootView;
    public static ImageView gesturesImage;
    public static ImageView signalsImage;
    public static ImageView cubeImage;

    public TextView currentUserText;
    public TextView currentHandText;

    /**
     * Read by openSelectedScreen to pick which MainActivity handler to reopen; it starts as
     * GESTURES.
     */
    public static DataType currentTab = DataType.GESTURES;

    // Update user text based on the current user and hand type
    public final void updateHeaderText() {
        // Needs an attached fragment for getContext and needs onCreateView to have run, because it
        // writes to currentUserText and currentHandText.
        String currentUser = UserManager.getInstance(getContext()).currentUser.userName;
        String userLabel = currentUser + " ";
        String currentHand = CalibrationStore.getInstance(getContext()).currentHand.name();
        currentUserText.setText(userLabel + getString(R.string.ARROW_DOWN));
        currentHandText.setText(currentHand + " Hand");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        getActivity().getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
        MainActivity.refreshDeviceState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_galsafen, container, false);
        currentUserText = rootView.findViewById(R.id.txtCurrentUser);
        currentHandText = rootView.findViewById(R.id.txtCurrentHand);
        ImageView img_doubleTap_rec = rootView.findViewById(R.id.recognizeDouble_Tap_imageView);
        LinearLayout gesturesContainer = rootView.findViewById(R.id.gesturesContainer);
        Space doubleTapSpace = rootView.findViewById(R.id.doubleTapSpace);
        gesturesImage = rootView.findViewById(R.id.imgGestures);
        signalsImage = rootView.findViewById(R.id.imgSignals);
        cubeImage = rootView.findViewById(R.id.imgCube);
        ImageView pressureImage = rootView.findViewById(R.id.imgPressure);
        // Tapping the device label opens DeviceActivity and finishes the host, so back does not
        // return to this tab.
        rootView.findViewById(R.id.txtDevice).setOnClickListener(v -> {
            startActivity(new Intent(mainActivity, DeviceActivity.class));
            mainActivity.finish();
        });

        MainActivity.refreshDeviceState();

        updateHeaderText();
        // Makes UserManager call perform() on this fragment, which rewrites the header; onDestroy
        // sets the listener back to null.
        UserManager.usersListener = this;

        // A single connected device in the manager's list is enough to skip all of the pairing
        // logic below.
        boolean isGalsafenConnected = false;
        for (Galsafen galsafen : GalsafenInspire.instance.deviceManager.devices) {
            if (galsafen.isConnected()) {
                isGalsafenConnected = true;
                break;
            }
        }

        if (!isGalsafenConnected) {
            ArrayList<BluetoothDevice> pairedBondedDevices = Galsafen.getPairedDevices(context);
            ArrayList<Galsafen> connectedDevices = GalsafenInspire.instance.deviceManager.devices;

            // Entered unless there is exactly one bonded device and more than one known device.
            if (pairedBondedDevices.size() <= 0 || pairedBondedDevices.size() > 1 || connectedDevices.size() <= 1) {
                // Clears everything when several devices are bonded, or none are bonded while
                // several are known. With 2 bonded and 0 known, both are unpaired. With 0 bonded
                // and 3 known, all three are disconnected and closed. Because connectedDevices is
                // the manager's own list, clear() empties the manager's list too, and the two
                // empty lists then lead to the scan dialog.
                if (pairedBondedDevices.size() > 1 || connectedDevices.size() > 1) {
                    for (BluetoothDevice device : pairedBondedDevices) {
                        DeviceUtils.unpair(device);
                    }
                    for (Galsafen device : connectedDevices) {
                        device.disconnect();
                        device.close();
                    }
                    connectedDevices.clear();
                    pairedBondedDevices.clear();
                }
                // Connects the bonded device by address when it is the known device, now
                // disconnected.
                if (pairedBondedDevices.size() != 0 && connectedDevices.size() != 0) {
                    // Only one bonded and one known device can reach this point, so the address
                    // comparison makes at most one connect call.
                    ArrayList<BluetoothDevice> connectedBtDevices = new ArrayList<>();
                    for (Galsafen device : connectedDevices) {
                        connectedBtDevices.add(device.getBluetoothDevice());
                    }
                    for (BluetoothDevice bonded : pairedBondedDevices) {
                        for (BluetoothDevice connected : connectedBtDevices) {
                            if (connected.getAddress().equals(bonded.getAddress()))
                                GalsafenInspire.instance.deviceManager.connect(context, bonded.getAddress());
                        }
                    }
                } else {
                    // Reached when either list is empty, including straight after the clearing
                    // above. Scan opens ConnectActivity with FROM_ACTIVITY set to AddActivity's
                    // name and finishes the host.
                    Intent connectIntent = new Intent(mainActivity, ConnectActivity.class);
                    MessageDialog dialog = new MessageDialog(mainActivity, "No paired galsafen devices.\nPress 'Scan' to find and connect to your device.", "Cancel", "Scan");
                    dialog.show();
                    dialog.confirmButton.setOnClickListener(v -> {
                        connectIntent.putExtra("FROM_ACTIVITY", AddActivity.class.getName());
                        startActivity(connectIntent);
                        mainActivity.finish();
                        dialog.dismiss();
                    });
                    dialog.cancelButton.setOnClickListener(v -> {
                        dialog.dismiss();
                    });
                    // The window is changed after show(), with a transparent background, a 0.75
                    // dim behind it and full width.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
                    wlp.dimAmount = 0.75f;
                    dialog.getWindow().setAttributes(wlp);
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        }
        return rootView;
    }

    public final void openSelectedScreen() {
        // The tab is reopened only when MainActivity.currentPage is 2. Because of &&,
        // disableCallbacks is called only in that case, and its result must be non-null.
        if (MainActivity.currentPage == 2 && MainActivity.disableCallbacks() != null) {
            switch (currentTab) {
                case GESTURES:
                    ((MainActivity) getActivity()).onGesturesClicked(null);
                    break;
                case SIGNALS:
                    ((MainActivity) getActivity()).onSignalsClicked(null);
                    break;
                case PRESSURE:
                    ((MainActivity) getActivity()).onPressureClicked(null);
                    break;
                case CUBE:
                    ((MainActivity) getActivity()).onCubeClicked(null);
                    break;
            }
        }
    }

    @Override
    public void perform() {
        updateHeaderText();
    }

    @Override
    public void onResume() {
        super.onResume();
        openSelectedScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("disableCallbacks1", "");
        // Leaving the tab turns off the callbacks that openSelectedScreen set up through
        // MainActivity.
        MainActivity.disableCallbacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserManager.usersListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("GalsafenFragment", "setUserVisibleHint: " + isVisibleToUser);
        if (isVisibleToUser) {
            // The visibility hint can arrive before the view exists; returning early keeps
            // updateHeaderText away from TextViews that are still null.
            if (getView() == null) {
                return;
            } else {
                updateHeaderText();
                openSelectedScreen();
            }
        } else {
            Log.d("disableCallbacks2", "");
            MainActivity.disableCallbacks();
        }
    }
}
