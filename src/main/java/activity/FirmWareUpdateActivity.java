/*
 * Updates the firmware of the manager's current Galsafen. onCreate reads FIRMWARE_ACTION ("fw_app"
 * or "fw_full"), prepares the Bluetooth device, and starts FirmwareUpdater with the matching raw
 * image and the listener. When the process starts, the listener swaps the checking spinner for the
 * update progress bar and from then on shows the percent plus an offset taken at that moment. When
 * the update completes or fails, restartApp finishes every activity and ends the process. Back is
 * ignored while the screen is open.
 */
package activity;

import RenvoRia.Galsafen;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.handlers.SubActivity;

import helper.base.app.core.common.util.DeviceUtils;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

import app.galsafen.FirmwareUpdater;

public class FirmWareUpdateActivity extends SubActivity {
    public Galsafen device;
    public ImageView statusImage;
    public TextView statusText;
    public FirmwareUpdater firmwareUpdater;
    /**
     * Static, so onCreate resets it to 0; it is captured when the process starts, so with the bar
     * at 10, 50 percent shows 60.
     */
    public static int progressOffset;
    public String action;

    public final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnected(final String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
        }

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // Logs the string resource's integer id, not its text.
            Log.d("onDeviceConnecting", String.valueOf(R.string.dfu_status_connecting));
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            Toast.makeText(FirmWareUpdateActivity.this.getBaseContext(), "firmware update aborted", Toast.LENGTH_LONG).show();

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            Toast.makeText(FirmWareUpdateActivity.this.getBaseContext(), "firmware update completed!", Toast.LENGTH_LONG).show();

            // The update succeeded, so the app restarts from scratch through restartApp.
            restartApp(FirmWareUpdateActivity.this);
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            FirmWareUpdateActivity.this.findViewById(R.id.progressBarChecking).setVisibility(View.INVISIBLE);
            FirmWareUpdateActivity.this.findViewById(R.id.progressBarDfu).setVisibility(View.VISIBLE);
            // Whatever the bar shows at this moment becomes the base that later percents are added
            // to.
            progressOffset = ((ProgressBar)FirmWareUpdateActivity.this.findViewById(R.id.progressBarDfu)).getProgress();
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d("onDfuProcessStarting", String.valueOf(R.string.dfu_status_starting));
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            super.onError(deviceAddress, error, errorType, message);
            // Errors end the same way as success: every activity closes and the process exits.
            restartApp(FirmWareUpdateActivity.this);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            Toast.makeText(FirmWareUpdateActivity.this.getBaseContext(), "validate firmware", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            ((ProgressBar)FirmWareUpdateActivity.this.findViewById(R.id.progressBarDfu)).setProgress(progressOffset + percent);

        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firm_ware_update);
        device = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
        // Reset because the static value outlives any previous update screen in the same process.
        progressOffset = 0;
        statusImage = findViewById(R.id.imgFirmware);
        statusText = findViewById(R.id.txtUpdate);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        firmwareUpdater = FirmwareUpdater.getInstance(this.getBaseContext());
        action = getIntent().getStringExtra("FIRMWARE_ACTION");
        // A missing extra makes this switch throw NullPointerException; any value other than the
        // two cases starts no update.
        switch(action) {
            case "fw_app": {
                // The device is prepared before the update starts in both cases; only the raw
                // image differs.
                DeviceUtils.prepareDevice(device.getBluetoothDevice());
                statusText.setText("updating firmware...");
                statusImage.setImageResource(R.drawable.ic_settings_white);

                firmwareUpdater.startUpdate(R.raw.fw_app, dfuListener);
                break;
            }
            case "fw_full": {
                DeviceUtils.prepareDevice(device.getBluetoothDevice());
                statusText.setText("updating firmware...");
                statusImage.setImageResource(R.drawable.ic_settings_white);
                firmwareUpdater.startUpdate(R.raw.fw_full, dfuListener);
                break;
            }
        }


    }

    public static void restartApp(FirmWareUpdateActivity updateActivity) {
        // closes all activities of the task and ends the process
        Toast.makeText(updateActivity, "Firmware update succeeded\n You can launch Galsafen Inspire now.", Toast.LENGTH_LONG);
        updateActivity.finishAffinity();
        // Killing the process after finishAffinity means the next launch starts with fresh static
        // state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Left empty so Back cannot leave the screen while an update runs.
     */
    @Override
    public void onBackPressed() {

    }
}
