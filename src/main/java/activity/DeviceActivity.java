/*
 * Shows one Galsafen device, picked by the "position" extra from the device manager's list. The
 * screen shows its battery, stored name, the last address characters, firmware and app versions,
 * connection image and transmit power switch, with a horizontal list of the computers it controls
 * below. On Android P and later the screen registers with the BleManager singleton as a connection
 * listener and as the active listener. Discovery results then put remembered computers back into
 * the shared connections list and rebuild the list on screen. Rename and forget write to the
 * database inside a transaction, then update the in-memory device or connection list. onResume
 * refreshes the info and hooks the firmware-version callback, and onPause unhooks it.
 */
package activity;

import RenvoRia.Galsafen;
import RenvoRia.GalsafenBleManager;

import bluetooth.BleManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.connection.DeviceConnection;
import app.ui.handlers.SubActivity;

import helper.base.app.core.common.util.DeviceUtils;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import app.core.DeviceEntity;
import app.core.HostDeviceEntity;
import app.core.MessageDialog;

import localDatabase.AppDatabase;

import app.storage.dao.DeviceDaoImpl;
import app.storage.dao.HostDeviceDaoImpl;
import app.user.HostDeviceStore;

import java.util.ArrayList;
import java.util.List;

public class DeviceActivity extends SubActivity implements BleManager.ConnectionListener {
    public TextView deviceNameText;
    public TextView batteryText;
    public TextView deviceNumberText;
    public TextView firmwareVersionText;
    public TextView appVersionText;
    public ProgressBar batteryProgress;
    /**
     * The device on display, set in onCreate; onResume and onPause read it, so onCreate finishes
     * the screen early when there is none.
     */
    public Galsafen device;
    /**
     * Created in onCreate on the main thread; onConnected uses it to delay the connected image.
     */
    public Handler handler;
    public ImageView deviceImage;
    public RecyclerView controlledDevicesList;
    public LinearLayoutManager layoutManager;
    public Switch txPowerSwitch;
    /**
     * Set on the first Back press so repeated presses are ignored; onResume clears it again.
     */
    public boolean leaving = false;
    /** The computers this device controls, as listed. */
    public ArrayList<DeviceConnection> controlledDevices = new ArrayList<>();
    /** The computer whose context menu is open. */
    public DeviceConnection selectedDevice;

    /**
     * One button per controlled computer (a tap opens its control screen, a long press its context
     * menu), and a last one that adds a computer.
     */
    public class ControlledDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false so the RecyclerView attaches the view itself;
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.controlled_device_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The item layout's root is cast to Button; a root of another type would throw
            // ClassCastException here.
            Button button = (Button) holder.itemView;
            // The position one past the last computer is the add button: with two computers,
            // positions 0 and 1 are computers and position 2 adds one.
            if (position == controlledDevices.size()) {
                button.setText("Add controlled device");
                button.setOnClickListener(DeviceActivity.this::onAddControlledDeviceClicked);
                return;
            }
            DeviceConnection connection = controlledDevices.get(position);
            button.setText(connection.bluetoothDevice.getName());
            // The tag carries the connection so onCreateContextMenu can tell which computer was
            // long-pressed.
            button.setTag(connection);
            // A tap opens the control screen for this computer, identified by its Bluetooth
            // address, and closes this screen.
            button.setOnClickListener(v -> {
                Intent intent = new Intent(DeviceActivity.this, ControlledDeviceActivity.class);
                intent.putExtra("address", connection.bluetoothDevice.getAddress());
                startActivity(intent);
                finish();
            });
            // Registering makes a long press open the menu built in onCreateContextMenu.
            registerForContextMenu(button);
        }

        @Override
        public int getItemCount() {
            // One extra slot for the add button, so with no computers only that button shows.
            return controlledDevices.size() + 1;
        }
    }

    /** Lists the computers that this device controls. */
    public final void showControlledDevices() {
        // Rebuilt from scratch each call: only shared connections whose Galsafen has this device's
        // address are kept.
        controlledDevices.clear();
        for (DeviceConnection connection : GalsafenInspire.instance.deviceManager.connections) {
            if (connection.galsafen.getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress())) {
                controlledDevices.add(connection);
            }
        }
        // A fresh adapter is set rather than notifying the old one, so every row is rebound
        // against the new list.
        controlledDevicesList.setAdapter(new ControlledDevicesAdapter());
    }


    /**
     * Fills every label from the device object and the host device store; onResume calls it, and
     * so does the firmware-version callback.
     */
    public final void updateDeviceInfo() {
        batteryProgress.setProgress(device.getBatteryLevel());
        HostDeviceStore deviceStore = HostDeviceStore.getInstance(getApplicationContext());
        // The shown name comes from the store by address, not from the device object.
        String deviceName = deviceStore.findDeviceName(device.getBluetoothDevice().getAddress());
        deviceNameText.setText(deviceName);
        batteryText.setText(device.getBatteryLevel() + "%");
        // Shows the last five characters of the address, for example "AA:BB:CC:DD:EE:FF" gives
        // "EE:FF".
        deviceNumberText.setText(device.getBluetoothDevice().getAddress().substring(device.getBluetoothDevice().getAddress().length() - 5));
        firmwareVersionText.setText(device.getFirmwareVersion());
        PackageManager manager = getPackageManager();
        // Shown as the app version when the package lookup below fails.
        String myVersionName = "0.0.0.0";
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), PackageManager.GET_ACTIVITIES);
            myVersionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d("App Version", "Cannot read app verison");
            e.printStackTrace();
        }
        appVersionText.setText(myVersionName);
    }

    /**
     * Takes a View so a layout click can call it; the View is not read, and onActivityResult
     * passes null. Before the confirmation dialog opens, three checks must pass in order:
     * Bluetooth is on, a device is connected, and GPS location is enabled.
     */
    public void manualUpdateFirmware(View v) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is off, the system enable prompt is shown instead and this method stops
        // here.
        if(!adapter.isEnabled()) {

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        else {


                // This local hides the field: the check uses the manager's current Galsafen, not
                // necessarily the device shown on this screen.
                Galsafen device = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
                if (device == null) {
                    Toast.makeText(DeviceActivity.this, "connect first your galsafen device", Toast.LENGTH_SHORT).show();
                } else {


                    // Only the GPS provider is checked; with it off the update is refused with a
                    // message.
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gps_enabled){

                        DeviceUtils.showMessage(this, "Firmware update requires location service");
                    }
                    else {


                        // custom dialog
                        final MessageDialog dialog = new MessageDialog(this,
                                "Confirm firmware update.", "Cancel", "Confirm");
                        dialog.show();

                        dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    // The active listener is cleared so this screen stops hearing
                                    // discovery results once the update screen takes over.
                                    BleManager.Holder.INSTANCE.setActiveListener(null);
                                }
                                Intent intent = new Intent(getApplicationContext(), FirmWareUpdateActivity.class);
                                // "fw_full" makes FirmWareUpdateActivity flash the full image
                                // rather than the app image.
                                intent.putExtra("FIRMWARE_ACTION", "fw_full");
                                dialog.dismiss();
                                startActivity(intent);
                                finish();
                            }
                        });
                        dialog.cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // The window is styled after show(): a transparent background, a 75% dim
                        // behind it, and full width with height fitting the content.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        Window window = dialog.getWindow();
                        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        params.dimAmount = 0.75f;
                        dialog.getWindow().setAttributes(params);
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    }
                }
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The enable prompt above is started with request code 1; once Bluetooth is on, the update
        // is retried.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            this.manualUpdateFirmware(null);
        }
    }

    /**
     * Only P and later can add a computer; older versions get a toast and stay here.
     */
    public void onAddControlledDeviceClicked(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Intent intent = new Intent(this, ConnectActivity.class);
            // "HID" tells ConnectActivity which kind of device to connect.
            intent.putExtra("DEVICE_TYPE", "HID");
            startActivity(intent);
            finish();
        }
        else {
            Toast.makeText(this, "this feature requires android pie or a newer version", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Defaults to 0; a position past the end of the list would throw in get below.
        int devicePos = this.getIntent().getIntExtra("position", 0);
        // Created here on the main thread, so delayed tasks posted to it run on the main thread.
        handler = new Handler();
        List<Galsafen> devices = GalsafenInspire.instance.deviceManager.devices;
        // With an empty device list there is nothing to show: the screen goes back to the tabs
        // as Back does, finished before it starts (onResume and onPause read the device).
        if(devices.size() > 0) {
            device = devices.get(devicePos);
            deviceImage = (ImageView) findViewById(R.id.imgDevice);
            deviceNameText = (TextView)findViewById(R.id.txtDeviceName);
            deviceNumberText = (TextView) findViewById(R.id.txtDeviceNumber);
            batteryText = (TextView) findViewById(R.id.txtBattery);
            batteryProgress =(ProgressBar) findViewById(R.id.progressBarBattery);
            firmwareVersionText = (TextView) findViewById(R.id.txtFirmwareVersion);
            appVersionText = (TextView) findViewById(R.id.txtAppVersion);
            txPowerSwitch = (Switch) findViewById(R.id.txPowerSwitch);
            controlledDevicesList = (RecyclerView) findViewById(R.id.controlledDevicesRV);
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            // Auto measure is turned off on the list's layout manager.
            layoutManager.setAutoMeasureEnabled(false);
            controlledDevicesList.setLayoutManager(layoutManager);
            showControlledDevices();
            // The switch is set to the device's state before its listener is attached, so this
            // initial set sends no power command.
            txPowerSwitch.setChecked(device.isTxPowerOn());

            txPowerSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
                if(isChecked) {
                    // Checked selects 4 dBm and unchecked selects 0 dBm.
                    device.setTXpower(GalsafenBleManager.TXPowerType.p4dBm);
                }
                else {
                    device.setTXpower(GalsafenBleManager.TXPowerType.p0dBm);
                }
            });

            View btnAddHidDevice = findViewById(R.id.btnAddHidDevice);
            // Hidden because adding goes through the last button of the controlled list.
            btnAddHidDevice.setVisibility(View.INVISIBLE);
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Registration happens only on P and later; onDestroy removes the listener under the
            // same check.
            BleManager.Holder.INSTANCE.addConnectionListener(this, this);
            // in front, it hears of the computers that discovery finds
            BleManager.Holder.INSTANCE.setActiveListener(this);
        }

    }
    /**
     * The dialog's text field holds the new name; an empty entry is stored as it is.
     */
    public void onEditDeviceNameClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("device name");
        builder.setMessage("rename your galsafen device");
        EditText input = new EditText(this);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("rename", (dialog, which) -> {
            String name = input.getText().toString();
            HostDeviceStore deviceStore = HostDeviceStore.getInstance(getApplicationContext());
            DeviceEntity entity = new DeviceEntity(device.getBluetoothDevice().getAddress(), name);
            DeviceDaoImpl deviceDao = (DeviceDaoImpl) AppDatabase.getInstance(deviceStore.context).getDeviceDao();
            // The stored row is updated inside a transaction; endTransaction in finally rolls it
            // back if setTransactionSuccessful was not reached.
            deviceDao.__db.assertNotSuspendingTransaction();
            deviceDao.__db.beginTransaction();
            try {
                deviceDao.__updateAdapterOfDeviceEntity.handle(entity);
                deviceDao.__db.setTransactionSuccessful();
            } finally {
                deviceDao.__db.endTransaction();
            }
            // The in-memory device and the label change only after the database write finishes
            // without throwing.
            device.setName(name);
            deviceNameText.setText(name);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();

    }
    /**
     * Opens the self-controlled screen and closes this one.
     */
    public void onSelfControlledClicked(View v) {
        Intent intent = new Intent(getApplicationContext(), SelfControlledActivity.class);
        startActivity(intent);
        finish();
    }
    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the forget item is handled here; every other item goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.item_forget_device) {
            HostDeviceStore deviceStore = HostDeviceStore.getInstance(this);
            // Set by onCreateContextMenu from the long-pressed button's tag.
            DeviceConnection connection = selectedDevice;
            // The record is keyed by the computer's address and name and by this device's address
            // as parent, matching how onDeviceFound looks it up.
            HostDeviceEntity entity = new HostDeviceEntity(connection.bluetoothDevice.getAddress(),
                    connection.bluetoothDevice.getName(), device.getBluetoothDevice().getAddress());
            HostDeviceDaoImpl hostDeviceDao = (HostDeviceDaoImpl) AppDatabase.getInstance(deviceStore.context).getHostDeviceDao();
            hostDeviceDao.__db.assertNotSuspendingTransaction();
            hostDeviceDao.__db.beginTransaction();
            try {
                hostDeviceDao.__deletionAdapterOfHostDeviceEntity.handle(entity);
                hostDeviceDao.__db.setTransactionSuccessful();
            } finally {
                hostDeviceDao.__db.endTransaction();
            }
            // After the record is deleted, the link is dropped, removed from the shared list, and
            // the list is rebuilt without it.
            connection.disconnect();
            GalsafenInspire.instance.deviceManager.connections.remove(connection);
            showControlledDevices();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onConnected() {
        Log.d("MainActivity", "onConnected: ");
        // The connected image appears 1350 ms after the callback, through the main-thread handler.
        handler.postDelayed(() -> deviceImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_connected)), 1350);
    }

    @Override
    public void onDisconnected() {
        Log.d("MainActivity", "onDisconnected: ");
        // Unlike onConnected, the disconnected image is set at once.
        deviceImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_not_connected));
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        // A computer found that this device controlled before, by its stored record, is listed
        // again.
        HostDeviceStore deviceStore = HostDeviceStore.getInstance(this);
        // The device shown here is the parent that a stored computer record must belong to.
        String parentAddress = this.device.getBluetoothDevice().getAddress();
        // A found computer is added only when there is no live connection for this pair yet and a
        // stored record exists; this keeps duplicates and unknown computers out of the list.
        if (deviceStore.findDeviceConnection(device.getAddress(), parentAddress) == null
                && deviceStore.findHostDevice(device.getAddress(), parentAddress) != null) {
            GalsafenInspire.instance.deviceManager.connections.add(new DeviceConnection(this.device, device));
            // Posted to the UI thread because it rebuilds the RecyclerView.
            runOnUiThread(this::showControlledDevices);
        }
    }

    @Override
    public void onProfileConnected(BluetoothProfile profile) {

    }
    @Override
    public void onBackPressed() {

        try {
            // A second press before onResume resets the flag does nothing.
            if(leaving){
                return;
            }
            leaving = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Discovery results stop reaching this screen before it hands over to the main
                // screen.
                BleManager.Holder.INSTANCE.setActiveListener(null);
            }
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only item buttons are registered for context menus, and each carries its connection as
        // its tag.
        selectedDevice = (DeviceConnection) v.getTag();
        getMenuInflater().inflate(R.menu.menu_device, menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Matches the P-only registration in onCreate.
            BleManager.Holder.INSTANCE.removeConnectionListener(this, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unhooked so a firmware read does not update this screen while it is paused; onResume
        // hooks it again.
        device.setOnFirmwareVersionRead(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-arms Back after a return to this screen.
        leaving = false;
        // The image reflects the current connection state; the listener callbacks change it after
        // that.
        if(device.isConnected()) {
            deviceImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_connected));
        }
        else {
            deviceImage.setImageDrawable(getDrawable(R.drawable.ic_galsafen_device_not_connected));
        }
        updateDeviceInfo();
        // When the device reads its firmware version, every label is filled again.
        device.setOnFirmwareVersionRead((version) -> {
            this.updateDeviceInfo();
        });
    }

    @Override
    public void onConnectionReady() {

    }
}
