package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import RenvoRia.Galsafen;
import app.core.MessageDialog;
import app.galsafen.FirmwareUpdater;
import app.user.CalibrationStore;
import app.user.UserManager;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;
import services.DfuService;

/**
 * Firmware update over DFU: FirmWareUpdateActivity starts DfuService (Nordic's DFU library) with
 * the image FirmwareUpdater names, and the wristband stand-in takes it through its bootloader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    Application app;
    GalsafenDevice band;
    /**
     * Built from the first DFU start that runUntil sees. Later starts reuse the same instance, and
     * tearDown destroys it.
     */
    ServiceController<DfuService> dfu;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Scanning and connecting need Bluetooth on and the GPS provider enabled; the connect
        // screen refuses to scan without location.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The app's singletons are dropped so each test builds them afresh. The database is closed
        // first so no open handle carries over.
        Galsafen.mGalsafen = null;
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        FirmwareUpdater.instance = null;
        // Cleared so that wasKilled reports only what this test's update did.
        ShadowProcess.clearKilledProcesses();
        band = new GalsafenDevice("C4:7F:51:0A:EE:01");
        band.appear();
    }

    @After
    public void tearDown() {
        // Null when no test run reached a DFU start.
        if (dfu != null) dfu.destroy();
    }

    /** Lets the main looper and the DFU service's thread run until done, at most 30 s. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 3000 rounds of 10 ms looper time is at most 30 s. The wall-clock sleep gives the
        // service's own thread time to work. If done never holds, this returns quietly and the
        // next assertion fails instead.
        for (int step = 0; step < 3000 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            // the DFU service restarts itself for the bootloader: the start goes to the running one
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (dfu == null) dfu = Robolectric.buildService(DfuService.class, start).create();
                // Flags 0 and start id 1 for every start, including the restart for the
                // bootloader.
                dfu.withIntent(start).startCommand(0, 1);
            }
        }
    }

    Galsafen connect(String address) throws InterruptedException {
        Galsafen galsafen = GalsafenInspire.instance.deviceManager.getGalsafen(app, address);
        // The firmware version stays empty until it is read from the wristband, so a connection
        // alone is not enough to go on.
        runUntil(() -> galsafen.isConnected() && !galsafen.getFirmwareVersion().isEmpty());
        return galsafen;
    }

    FirmWareUpdateActivity started(android.app.Activity from) {
        // Fails with a null intent when the screen started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FirmWareUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FirmWareUpdateActivity.class, intent).setup().get();
    }

    /** The device screen's firmware entry, confirmed: the update screen it opens. */
    FirmWareUpdateActivity confirmOnTheDeviceScreen() {
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // The click handler is called directly, with no view.
        device.manualUpdateFirmware(null);
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        // The device screen closes itself once it hands over to the update screen.
        assertTrue(device.isFinishing());
        return started(device);
    }

    /** The update runs to its end: progress, done, and the app ends its process to restart. */
    void runsToItsEnd(FirmWareUpdateActivity update) throws InterruptedException {
        assertEquals("updating firmware...", update.statusText.getText().toString());
        ProgressBar progress = update.findViewById(R.id.progressBarDfu);
        // The DFU bar shows only once the transfer has begun. By then the checking spinner is
        // hidden.
        runUntil(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, update.findViewById(R.id.progressBarChecking).getVisibility());
        runUntil(update::isFinishing);
        assertEquals(100, progress.getProgress());
        assertEquals("firmware update completed!", ShadowToast.getTextOfLatestToast());
        // The app ends its own process after a finished update so that it restarts.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The app after its restart reads the wristband's version afresh. */
    Galsafen restarted() throws InterruptedException {
        // With the device list cleared, connect builds a new Galsafen and reads the version again
        // instead of reusing the cached one.
        GalsafenInspire.instance.deviceManager.devices.clear();
        return connect(band.address);
    }

    @Test
    public void updatesFromTheDeviceScreenWithTheImageTheVersionsChoose() throws Exception {
        Galsafen galsafen = connect(band.address);
        FirmWareUpdateActivity update = confirmOnTheDeviceScreen();
        assertEquals("fw_full", update.action);
        assertEquals("fw_full", update.firmwareUpdater.getFirmwareFile(galsafen.getFirmwareVersion()));   // 1.4.0.2
        runsToItsEnd(update);
        // the wristband is back with the image's version, and FirmwareUpdater finds it up to date
        assertEquals("5.1.1.3", restarted().getFirmwareVersion());
        // Null means no image is needed for this version.
        assertNull(update.firmwareUpdater.getFirmwareFile("5.1.1.3"));
    }

    @Test
    public void aDeviceWaitingInItsBootloaderIsSentStraightToTheUpdate() throws Exception {
        // The wristband starts in its bootloader, with no running firmware to connect to.
        band.enterBootloader();
        Intent scan = new Intent(app, ConnectActivity.class).putExtra("FROM_ACTIVITY", MainActivity.class.getName());
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, scan).setup().get();
        // Granted after setup but before the scan starts, since the scan needs all three.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        connect.onNextClicked(null);
        runUntil(() -> connect.devices != null && connect.devices.size() > 0);
        // Set by the scan when the device found is in its bootloader.
        assertTrue(connect.dfuDetected);
        connect.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceButton).performClick();
        runUntil(connect::isFinishing);
        FirmWareUpdateActivity update = started(connect);
        assertEquals("fw_full", update.action);
        runsToItsEnd(update);
        assertEquals("5.1.1.3", restarted().getFirmwareVersion());
    }

    @Test
    public void anUpdateThatFailsPartWayEndsTheApp() throws Exception {
        connect(band.address);
        band.bootloader().dfu().dropAfter(512);   // the wristband drops the link half way through the image
        FirmWareUpdateActivity update = confirmOnTheDeviceScreen();
        ProgressBar progress = update.findViewById(R.id.progressBarDfu);
        runUntil(update::isFinishing);
        // The bar stops short of 100 because the link dropped.
        assertTrue(progress.getProgress() < 100);
        assertFalse("firmware update completed!".equals(ShadowToast.getTextOfLatestToast()));
        // The process ends on a failed update too, not only on success.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // the wristband waits in its bootloader, with the old firmware
        assertFalse(band.isConnected());
    }
}
