/*
 * Lets the user pick a device to pair with, by BLE scan for Galsafen devices or, when the intent's
 * DEVICE_TYPE extra is "HID", from the phone's bonded devices on API P and above. A scan or bond
 * listing fills the shared devices list, and DeviceAdapter shows it as buttons in a RecyclerView.
 * A click on a button locks further clicks, does the pairing or host-connection work, blinks the
 * button and posts showPairedRunnable. That runnable shows the Paired layout two seconds later,
 * and goPreviousRunnable then routes back four seconds after that. The state field ties these
 * steps together: onPause cancels the pending runnables, and onResume in the Paired state
 * navigates at once.
 */
package activity;

import RenvoRia.HandType;
import RenvoRia.Galsafen;

import app.connection.DeviceConnection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.handlers.SubActivity;

import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;

import app.core.HostDeviceEntity;
import app.core.UserEntity;

import app.user.CalibrationStore;
import app.user.HostDeviceStore;
import app.user.UserManager;

import helper.base.app.core.common.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Set;

import localDatabase.AppDatabase;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Screen for choosing a device to pair with. It runs in one of two modes: BLE scanning for Galsafen
 * devices, or, in HID mode, listing the host devices already bonded to the phone. It steps through
 * ScreenState and then returns to the caller after a timed "paired" screen.
 */
public class ConnectActivity extends SubActivity {

    /**
     * Bound again each time a Scanning layout is set; both scan status texts and
     * statusChangedListener write to it.
     */
    public TextView statusText;

    //handlers
    public Runnable goPreviousRunnable;
    /**
     * Sets state to Paired before showing its layout, then schedules the return on hideHandler.
     */
    public Runnable showPairedRunnable;
    public Handler hideHandler; //handle go to previous screen runable at the end of 4 seconds of show paired state
    public Handler delayHandler; //handle delay after a device was clicked to show paired state

    //blinking animation
    public Animation blinkAnimation;

    /**
     * Shared by reference with each DeviceAdapter built in this class; a new list is made at every
     * scan start, and in BLE mode the scan listener clears and refills it.
     */
    public ArrayList<BluetoothDevice> devices;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;

    /**
     * Set once in onCreate; it picks the row layout, the scan kind, the return target and the
     * cleanup in onDestroy.
     */
    public boolean hidMode = false;
    /** In HID mode, the address of the computer chosen last. */
    public String hostAddress;

    /**
     * Shared by all rows, so after the first click every button ignores taps until onResume clears
     * it.
     */
    public boolean clickLocked = false;
    /**
     * The device whose status listener is attached in startLocationScan and onResume and detached
     * in onPause.
     */
    public Galsafen galsafen;

    /**
     * Latches true on the first connectable DFU target seen in a scan, and is only logged.
     */
    public boolean dfuDetected = false;
    /**
     * Set only when a DFU target row is clicked; a non-null value sends goPreviousActivity to the
     * firmware update screen.
     */
    public Galsafen dfuGalsafen = null;

    /**
     * Each screen state carries the layout shown for it, so setting a state and its layout can
     * happen in one expression.
     */
    public enum ScreenState {
        PressDevice(R.layout.press_device_screen),
        Scanning(R.layout.scanning_screen),
        ChooseDevice(R.layout.choose_device_screen),
        Paired(R.layout.paired_screen);
        public int layoutRes;
        ScreenState(int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }
    /**
     * Starts as PressDevice to match the layout set first in onCreate.
     */
    public ScreenState state = ScreenState.PressDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ScreenState.PressDevice.layoutRes);

        //getting the current galsafen for scanning
        this.galsafen = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();

        //get the first known galsafen if current is null
        if (this.galsafen == null && GalsafenInspire.instance.deviceManager.getDeviceCount() > 0)
           {
        	   // With no current Galsafen, the first known one is watched for status changes instead.
        	   this.galsafen=GalsafenInspire.instance.deviceManager.devices.get(0);
           }
        //making sure the screen does not go back to sleep during the app experience
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //creating blinking animation
        blinkAnimation = new AlphaAnimation(1, 0.5F);
        // Opacity goes from 1 to 0.5 in 200 ms and back in reverse, so one full blink takes 400 ms
        // and repeats until the view is replaced.
        blinkAnimation.setDuration(200);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        //creating handler for delaying from device selection to state Show Paired
        delayHandler = new Handler();
        //creating handler for delaying from state Show Paired to previous screen activity
        hideHandler = new Handler();

        //checking for location service permissions (at the start of the activity)
        Galsafen.requestAccessLocationPermissions(this);

        // Any exception from the return is caught here and shown in a long toast, so a failing
        // delayed call does not escape the handler.
        goPreviousRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    goPreviousActivity(null);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"stacked " +e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        };

        // Runs 2000 ms after a row click; with the 4000 ms below, the caller is reached about six
        // seconds after the click.
        showPairedRunnable = () -> {
            setContentView((state = ScreenState.Paired).layoutRes);
            hideHandler.postDelayed(goPreviousRunnable, 4000);
        };

        // The null check short-circuits, so equals runs only on a present extra; a missing or
        // different value means BLE mode.
        this.hidMode = (getIntent().getStringExtra("DEVICE_TYPE") != null && getIntent().getStringExtra("DEVICE_TYPE").equals("HID"));

    }

    /**
     * Chooses the next screen in this order: HID mode, then a clicked DFU target, then the
     * FROM_ACTIVITY extra.
     */
    public void goPreviousActivity(View v){
        try {
            // In the last branch a missing extra makes equals throw, and the catch block below
            // then opens MainActivity.
            String activity = getIntent().getStringExtra("FROM_ACTIVITY");
            if (this.hidMode) {
                Intent newIntent = new Intent(getApplicationContext(), ControlledDeviceActivity.class);
                // Below API P the controlled-device screen is started without an address extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API P and above, the address sent is the one of the computer chosen, new
                    // or with a stored connection.
                    newIntent.putExtra("address", hostAddress);
                }
                startActivity(newIntent);
                finish();
            } else if (this.dfuGalsafen!=null){
                Intent newIntent = new Intent(getApplicationContext(), FirmWareUpdateActivity.class);
                newIntent.putExtra("FIRMWARE_ACTION","fw_full");
                startActivity(newIntent);
                finish();
            } else {
                if (activity.equals(OnBoardingActivity.class.getName())){ //if activity was opened from on boarding
                    Intent intent = new Intent(this, OnBoardingActivity.class);
                    intent.putExtra("FROM_ACTIVITY", ConnectActivity.class.getName());
                    startActivity(intent);
                    finish();
                }
                else if (activity.equals(RecordActivity.class.getName())){ //if activity was opened from RecordActivity
                    // Opened from RecordActivity, the screen returns RESULT_OK with its own intent
                    // as data instead of starting a new activity.
                    setResult(RESULT_OK,getIntent());
                    finish();
                }
                else {
                    // Any other caller name, or none recognised, leads to MainActivity.
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
        }
        catch (Exception e){
            // Every failure in the routing above ends on MainActivity, so the user is never left
            // on this screen.
            Log.e(ConnectActivity.class.getSimpleName(),"goPreviousActivity: "+e.getMessage());
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(ConnectActivity.class.getSimpleName(), "onActivityResult: " + requestCode);
        // Request code 1 is the Bluetooth enable request started by both scan methods; on success
        // the scan for the current mode is started again.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (this.hidMode) {
                    // The HID retry is limited to API P and above because startBluetoothScan
                    // requires it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        this.startBluetoothScan();
                    }
                } else {
                    this.startLocationScan();
                }
            } else {
                Toast.makeText(this, "Turn on bluetooth on your device.", Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode == 1001) {
            // Code 1001 gets the same retry on RESULT_OK, but a location message instead of a
            // Bluetooth one on failure.
            if (resultCode == RESULT_OK) {
                if (this.hidMode) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        this.startBluetoothScan();
                    }
                } else {
                    this.startLocationScan();
                }
            }
            else{
                Toast.makeText(this, "enable location service to scan for galsafen devices", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call site in this class checks SDK_INT against P before calling.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public final void startBluetoothScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off it asks the user to enable it; onActivityResult with code 1 then
        // calls this method again.
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            // The state stays Scanning after this, since setupRecyclerView below changes only the
            // layout.
            setContentView((state = ScreenState.Scanning).layoutRes);
            statusText = findViewById(R.id.txtScan);
            statusText.setText("Scanning...");

            devices = new ArrayList<>();

            // Only devices already bonded to the phone are listed; no discovery is started here.
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {

                // A bonded device is added only if no entry with the same address is already in
                // the list.
                boolean alreadyListed = false;
                for (BluetoothDevice d : devices) {
                    if (device.getAddress().equals(d.getAddress())) {
                        alreadyListed = true;
                        break;
                    }
                }
                if (!alreadyListed) devices.add(device);
            }

            setupRecyclerView();
            recyclerView.setAdapter(new DeviceAdapter(devices));
        }
    }

    /**
     * An inner class, so it reads hidMode, clickLocked, the animation and the handlers straight
     * from the activity.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public Button deviceButton;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                deviceButton = itemView.findViewById(R.id.deviceButton);
            }
        }

        public ArrayList<BluetoothDevice> devices;

        public DeviceAdapter(ArrayList<BluetoothDevice> devices) {
            this.devices = devices;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row layout depends only on the mode; viewType is not used.
            if(ConnectActivity.this.hidMode){
                return new DeviceViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.hid_device_discovered_element,parent,false));
            }
            else{
                return new DeviceViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.device_discovered_recyclerview_element,parent,false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // The cast holds because onCreateViewHolder returns only DeviceViewHolder instances.
            final DeviceViewHolder vh = (DeviceViewHolder) holder;
            if(!hidMode) {
                final BluetoothDevice d =devices.get(position);
                final String address = d.getAddress();
                // The label keeps the last five characters of the address, which for a
                // 17-character colon-separated address are its last two byte pairs and the colon
                // between them.
                final String buttonText = devices.get(position).getName() + " " + address.substring(address.length() - 5);

                vh.deviceButton.setText(buttonText);
                vh.deviceButton.setOnClickListener(view -> {

                    //prevent multiple clicks
                    if (clickLocked) return;
                    // The lock is taken before any pairing work so a second tap during the
                    // two-second delay does nothing; the button is also made unclickable.
                    clickLocked = true;
                    vh.deviceButton.setClickable(false);

                    // A DFU target skips the whole pairing block and is only stored in dfuGalsafen.
                    // That non-null value later makes goPreviousActivity open the firmware update
                    // screen.
                    if (Galsafen.isDfuTarg(d)) {
                        dfuGalsafen = GalsafenInspire.instance.deviceManager.getGalsafen(getApplicationContext(),d.getAddress());
                    } else {

                        // True when the clicked address already belongs to a known Galsafen; then
                        // no unpairing or reset is done, but the blink and Paired screen still
                        // follow.
                        boolean isConnected = false;
                        for (Galsafen galsafen : GalsafenInspire.instance.deviceManager.devices) {
                            if (galsafen.getBluetoothDevice().getAddress().equals(address)) {
                                isConnected = true;
                                break;
                            }
                        }
                        if (!isConnected) {

                            //filter out already paired devices in android
                            BluetoothDevice deviceToBond = d;

                            // Every bond that Galsafen.getPairedDevices reports, except the chosen
                            // address, is removed.
                            for (BluetoothDevice device : Galsafen.getPairedDevices(getApplicationContext())) {
                                if (!device.getAddress().equals(deviceToBond.getAddress())) {
                                    DeviceUtils.unpair(device);
                                }
                            }
                            // All known devices are disconnected, closed and removed. getGalsafen
                            // below therefore adds the chosen device as the only entry, which is
                            // why falling back to get(0) picks it.
                            for (Galsafen knownGalsafen : GalsafenInspire.instance.deviceManager.devices) {
                                knownGalsafen.disconnect();
                                knownGalsafen.close();
                            }
                            GalsafenInspire.instance.deviceManager.devices.clear();
                            //get the current user before adding new galsafen
                            UserEntity currentUser = UserManager.getInstance(getApplicationContext()).currentUser;
                            // The returned value is not used; the new entry is read back through
                            // getCurrentGalsafen or the list.
                            GalsafenInspire.instance.deviceManager.getGalsafen(getApplicationContext(), d.getAddress());
                            //set the galsafen of the user to the new galsafen
                            Galsafen active = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
                            if (active == null) {
                                active = GalsafenInspire.instance.deviceManager.devices.get(0);
                            }
                            Log.d("after dialog", "after loop ");
                            // The user read before the reset is bound to the newly added Galsafen.
                            UserManager.getInstance(getApplicationContext()).setCurrentUser(currentUser,active);
                            // The current hand is written back through setCurrentHand after the
                            // switch to the new Galsafen.
                            HandType hand = CalibrationStore.getInstance(getApplicationContext()).currentHand;
                            CalibrationStore.getInstance(getApplicationContext()).setCurrentHand(hand);
                        }
                    }
                    // The blink runs until the Paired layout replaces the list, and the delayed
                    // runnable is cancelled by onPause and onSkipClicked.
                    vh.deviceButton.startAnimation(blinkAnimation);
                    delayHandler.postDelayed(showPairedRunnable, 2000);
                });
            }
            else {
                // Below API P, HID rows are bound with no text and no click listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    final String address = devices.get(position).getAddress();
                    // HID labels show the full address after the name, unlike the shortened BLE
                    // label.
                    final String buttonText = devices.get(position).getName() + " - " + address;

                    vh.deviceButton.setText(buttonText);
                    vh.deviceButton.setOnClickListener(view -> {

                        //prevent multiple clicks
                        if (clickLocked) return;
                        clickLocked = true;
                        vh.deviceButton.setClickable(false);

                        HostDeviceStore hostDeviceStore = HostDeviceStore.getInstance(ConnectActivity.this);
                        // The Galsafen returned here supplies the second half of the host
                        // connection key.
                        Galsafen galsafen = MainActivity.getGalsafen();
                        BluetoothDevice hostDevice= BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        // An existing connection is looked up by the pair of host address and
                        // Galsafen address.
                        boolean isConnected = hostDeviceStore.findDeviceConnection(hostDevice.getAddress(), galsafen.getBluetoothDevice().getAddress()) != null;
                        DeviceConnection hostConnection =null;
                        // Stored before the branch so goPreviousActivity can send it on API P and
                        // above in either case.
                        hostAddress = hostDevice.getAddress();
                        if (isConnected) {
                            hostConnection = hostDeviceStore.findDeviceConnection(
                                    hostDevice.getAddress(), galsafen.getBluetoothDevice().getAddress());
                        } else {
                            // A new connection is appended to connections. An existing one is not.
                            hostConnection = new DeviceConnection(galsafen, hostDevice);
                            // Added to the manager's shared connections list so other screens can
                            // reach it.
                            GalsafenInspire.instance.deviceManager.connections.add(hostConnection);
                            // A host record is inserted only when none exists yet for this host
                            // and Galsafen pair.
                            if (hostDeviceStore.findHostDevice(hostDevice.getAddress(), galsafen.getBluetoothDevice().getAddress()) == null) {
                                HostDeviceEntity entity = new HostDeviceEntity(hostDevice.getAddress(), hostDevice.getName(), galsafen.getBluetoothDevice().getAddress());
                                AppDatabase.getInstance(hostDeviceStore.context).getHostDeviceDao().insert(entity);
                            }
                        }
                        vh.deviceButton.startAnimation(blinkAnimation);
                        // Same two-second delay as the BLE branch before the Paired screen.
                        delayHandler.postDelayed(showPairedRunnable, 2000);
                    });
                }
            }

        }

        @Override
        public int getItemCount() {
            // Counts the list held by reference, so a cleared or refilled activity list changes it
            // too.
            return devices.size();
        }
    }


    /**
     * Callers set state themselves; this only swaps in the list layout and binds a fresh
     * RecyclerView.
     */
    public final void setupRecyclerView() {
        setContentView(ScreenState.ChooseDevice.layoutRes);

        recyclerView = findViewById(R.id.discoveredRecyclerView);
        // The flag tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Needs Bluetooth on and the GPS provider enabled; if GPS is off it shows a message and the
     * screen stays on PressDevice.
     */
    public final void startLocationScan() {

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == false) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        else {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
                DeviceUtils.showMessage(this, "Enable the location service to scan for galsafen devices");
            } else {
                setContentView((state = ScreenState.Scanning).layoutRes);
                statusText = findViewById(R.id.txtScan);
                // The current Galsafen is read afresh here, not taken from the field set in
                // onCreate.
                Galsafen galsafen = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
                if (galsafen != null && !Galsafen.isDfuTarg(galsafen.getBluetoothDevice())) {
                    // Shows the last five characters of the connected device's address while
                    // scanning goes on.
                    runOnUiThread(() -> statusText.setText("Already connected to Galsafen:" + galsafen.getBluetoothDevice().getAddress().substring(galsafen.getBluetoothDevice().getAddress().length() - 5) + "\n Scanning for other devices..."));
                } else {
                    statusText.setText("Scanning...");
                }
                devices = new ArrayList<>();

                // Starting at true means a failed provider query shows no toast.
                boolean gps_enabled = true;
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                try {
                    gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    Log.e("Location Service Error", "Could not determine if location service is enabled.");
                    e.printStackTrace();
                }
                if (gps_enabled == false) {
                    Toast.makeText(this, "Please enable location services in Android settings.", Toast.LENGTH_LONG).show();
                }

                // The listener goes on this.galsafen, the device chosen in onCreate. That can differ
                // from the current Galsafen read above.
                if (this.galsafen != null) {
                    this.galsafen.setOnDeviceStatusChanged(this.statusChangedListener);
                }

                // Scan results arrive in deviceDiscoveredListener, which rebuilds the list on each
                // callback.
                Galsafen.scan(deviceDiscoveredListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so a user who leaves and returns can pick a device again.
        this.clickLocked = false;
        // A scan left while it ran gets back the status listener that onPause detached.
        if (this.galsafen != null && this.state == ScreenState.Scanning) this.galsafen.setOnDeviceStatusChanged(this.statusChangedListener);
        // onPause removed the pending return, so a screen resumed in the Paired state goes back at
        // once instead.
        if (this.state == ScreenState.Paired) {
            try {
                goPreviousActivity(null);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),"stacked " +e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing both pending runnables keeps the Paired screen and the return from firing while
        // the activity is paused.
        if (delayHandler != null) {
            delayHandler.removeCallbacks(showPairedRunnable);
        }
        if (hideHandler != null) {
            hideHandler.removeCallbacks(goPreviousRunnable);
        }
        // The status listener is detached while paused. It is attached again when startLocationScan
        // runs, and when the screen comes back during a scan.
        if (this.galsafen != null) this.galsafen.setOnDeviceStatusChanged(null);
    }


    /**
     * Each callback passes the full set of current results, so the list is rebuilt from scratch
     * rather than appended to.
     */
    public Galsafen.OnDeviceDiscovered deviceDiscoveredListener = discoveredDevices -> {
        devices.clear();
        for (ScanResult scanResult: discoveredDevices) {
            // Only connectable scan results go into the list. All other results are dropped on
            // every refresh.
            boolean connectable = scanResult.isConnectable();
            if (connectable) {
                devices.add(scanResult.getDevice());
                if (!dfuDetected && Galsafen.isDfuTarg(scanResult.getDevice())) {
                    Log.d(ConnectActivity.class.getSimpleName(), "UXCam event: dfuTarg detection on scan" + scanResult.getDevice().getAddress());
                    dfuDetected = true;
                }
            }
        }
        // Sorting by address string on API N and above keeps row order the same between refreshes.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            devices.sort((a,b)->a.getAddress().compareTo(b.getAddress()));
        // The first non-empty result while Scanning moves to ChooseDevice; later refreshes only
        // swap in a new adapter, and in the PressDevice or Paired state nothing is redrawn.
        if (devices.size() > 0 && state == ScreenState.Scanning) {
            state = ScreenState.ChooseDevice;
            setupRecyclerView();
            recyclerView.setAdapter(new DeviceAdapter(devices));
        } else if(state == ScreenState.ChooseDevice)
            recyclerView.setAdapter(new DeviceAdapter(devices));
    };

    /**
     * The label changes only while a current Galsafen exists that is not a DFU target. On disconnect
     * it goes back to "Scanning..." only when no current Galsafen remains.
     */
    public Galsafen.OnDeviceStatusChanged statusChangedListener = connected -> {
        if(connected){
            // Reads the manager's current Galsafen at callback time, which may differ from the
            // device the listener is attached to.
            Galsafen currentGalsafen = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();
            if(currentGalsafen!=null && !Galsafen.isDfuTarg(currentGalsafen.getBluetoothDevice()))
                runOnUiThread(()-> statusText.setText("Already connected to Galsafen:" + currentGalsafen.getBluetoothDevice().getAddress().substring(currentGalsafen.getBluetoothDevice().getAddress().length() - 5) + "\n Scanning for other devices..."));

        }else if(GalsafenInspire.instance.deviceManager.getCurrentGalsafen() == null)
            runOnUiThread(() -> statusText.setText("Scanning..."));
    };

    /**
     * Acts only in the PressDevice state, so repeated taps after a scan starts do nothing; in HID
     * mode below API P it also does nothing.
     */
    public void onNextClicked(View v) {
        if(this.state == ScreenState.PressDevice) {
            if (this.hidMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    this.startBluetoothScan();
                }
            } else {
                this.startLocationScan(); //BLE scan
            }
        }
    }

    /**
     * Any tap on the screen hides the help popup.
     */
    public void onScreenClicked(View v) {
        findViewById(R.id.popUpLayout).setVisibility(View.GONE);
    }

    public void onDontSeeMyGalsafenClicked(View v){
        // Toggles the help popup: a visible popup is hidden and a hidden one shown.
        final boolean isPopUpShowing = findViewById(R.id.popUpLayout).getVisibility()==View.VISIBLE;

        findViewById(R.id.popUpLayout).setVisibility(isPopUpShowing ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.hidMode){
            // HID mode cancels classic discovery. BLE mode stops the Galsafen scan.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        else{
            Galsafen.stopScan();
        }
    }

    @Override
    public void onBackPressed() {

        // Back is ignored only when the screen came from onboarding; a missing extra allows the
        // normal back action.
        String activity = getIntent().getStringExtra("FROM_ACTIVITY");
        if(activity != null && activity.equals(OnBoardingActivity.class.getName()))
            Log.d("BACK PRESSED","back option disabled in OnBoarding");
        else super.onBackPressed();
    }




    /**
     * Pending runnables are removed first so a click already in progress cannot navigate after the
     * skip.
     */
    public void onSkipClicked(View v){

        if (hideHandler != null){
            hideHandler.removeCallbacks(goPreviousRunnable);
        }
        if (delayHandler != null){
            delayHandler.removeCallbacks(showPairedRunnable);
        }
        Log.d(ConnectActivity.class.getSimpleName(), "onSkipClicked");
        String activity = getIntent().getStringExtra("FROM_ACTIVITY");

        // Calling equals on the constant name tolerates a missing extra.
        if (this.hidMode || AddActivity.class.getName().equals(activity)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else{

            final Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity is told the user came from onboarding.
            mainActivityIntent.putExtra("FROM_ACTIVITY", OnBoardingActivity.class.getName());

            AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.skip_dialog_message).setTitle(R.string.skip_dialog_title);

            dialogBuilder.setNeutralButton(R.string.dialog_this_time_btn_text, (dialog, which) -> {

                // This static flag skips onboarding only for the current run of the app, unlike
                // the stored preference below.
                OnBoardingActivity.skipOnBoarding = true;
                startActivity(mainActivityIntent);
                finish();
            });

            dialogBuilder.setPositiveButton(R.string.dialog_always_btn_text, (dialog, which) -> {

                // Written with apply, so the skip is kept across later launches.
                SharedPreferences.Editor editor = getSharedPreferences("GLOBAL_SP",MODE_PRIVATE).edit();
                editor.putBoolean("SKIP_ONBOARDING_ALWAYS",true);
                editor.apply();
                startActivity(mainActivityIntent);
                finish();
            });
            // Both buttons finish this screen; dismissing the dialog without a button leaves the
            // user here.
            dialogBuilder.create().show();
        }
    }
}
