package RenvoRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import device.GalsafenDevice;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** The SDK's Bluetooth link (Galsafen, GalsafenBleManager) against the wristband stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalsafenLinkTest {

    Application context;
    GalsafenDevice band;
    /**
     * Every status change, in order. true means connected and false means disconnected.
     */
    List<Boolean> states = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Galsafen.mGalsafen = null;
        band = new GalsafenDevice("AA:BB:CC:DD:EE:01");
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects to the band as the app does, and lets the SDK's initialisation run. */
    Galsafen connect() {
        band.appear();
        Galsafen galsafen = new Galsafen(context, band.device);
        // The listener is set before the pass, so the first connect is recorded too.
        galsafen.setOnDeviceStatusChanged(states::add);
        pass(1000);
        return galsafen;
    }

    List<ArrayList<ScanResult>> scanFor(long ms) {
        List<ArrayList<ScanResult>> batches = new ArrayList<>();
        // Each batch is copied, so the record keeps what was delivered at that moment.
        Galsafen.scan(results -> batches.add(new ArrayList<>(results)));
        pass(ms);
        Galsafen.stopScan();
        return batches;
    }

    @Test
    public void scanReportsTheBandEverySecond() {
        band.appear();
        List<ArrayList<ScanResult>> batches = scanFor(2500);
        // 2500 ms at one report a second gives batches at 1 s and 2 s, and no third.
        assertEquals(2, batches.size());
        assertEquals(1, batches.get(1).size());
        assertEquals(band.device, batches.get(1).get(0).getDevice());
    }

    @Test
    public void aNewScanStopsTheOneBefore() {
        band.appear();
        // This first scan's callback discards its results. Only scanFor's scan can add batches.
        Galsafen.scan(results -> {});
        List<ArrayList<ScanResult>> batches = scanFor(1500);
        // After stopScan, two more seconds must add no batch.
        pass(2000);
        assertEquals(1, batches.size());
    }

    @Test
    public void scanWithoutAGalsafenReportsAnEmptyList() {
        // A band with another name is visible, yet the one-second report must still arrive, empty.
        new GalsafenDevice("AA:BB:CC:DD:EE:02", "Fitband 3").appear();
        List<ArrayList<ScanResult>> batches = scanFor(1500);
        assertEquals(1, batches.size());
        assertTrue(batches.get(0).isEmpty());
    }

    @Test
    public void connectingReportsTheStatus() {
        Galsafen galsafen = connect();
        assertTrue(galsafen.isConnected());
        assertEquals(List.of(true), states);
        assertTrue(band.isConnected());
    }

    @Test
    public void autoConnectPairedUsesTheLastAddress() {
        // Both storage permissions are granted before the first connect. autoConnectPaired must
        // then find the band from that connect alone.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Galsafen first = connect();
        first.disconnect();
        first.close();
        // The link is fully down before autoConnectPaired starts a new one.
        pass(500);
        Galsafen paired = Galsafen.autoConnectPaired(context);
        pass(1000);
        assertNotNull(paired);
        assertEquals(band.address, paired.getBluetoothDevice().getAddress());
        assertTrue(paired.isConnected());
    }

    @Test
    public void versionsAreRead() {
        List<String> firmware = new ArrayList<>();
        band.appear();
        Galsafen galsafen = new Galsafen(context, band.device);
        galsafen.setOnFirmwareVersionRead(firmware::add);
        pass(1000);
        // The firmware listener fires exactly once, even though the SDK reads several versions.
        assertEquals(List.of("1.4.0.2"), firmware);
        assertEquals("1.4.0.2", galsafen.getFirmwareVersion());
        assertEquals("7.2", galsafen.getSoftDeviceVersion());
        assertEquals("17.1", galsafen.getmNordicSdkVersion());
        assertEquals("2.0", galsafen.getHardwareVersion());
    }

    @Test
    public void aVersionReplyOfTheWrongLengthIsReadAgain() {
        // The band answers the first version request with a short reply. The final value shows the
        // SDK asked again.
        band.shortReplyOnce();
        assertEquals("1.4.0.2", connect().getFirmwareVersion());
    }

    @Test
    public void firmwareZeroIsReadAgain() {
        band.zeroFirmwareOnce();
        assertEquals("1.4.0.2", connect().getFirmwareVersion());
    }

    @Test
    public void batteryIsReadAndThenNotified() {
        Galsafen galsafen = connect();
        assertEquals(87, galsafen.getBatteryLevel());
        List<Integer> levels = new ArrayList<>();
        // Set after connect, so the initial read is not in levels and only the notified 42 is.
        galsafen.setOnBatteryLevelChanged(levels::add);
        band.setBattery(42);
        pass(100);
        assertEquals(List.of(42), levels);
        assertEquals(42, galsafen.getBatteryLevel());
    }

    @Test
    public void txPowerReachesTheBand() {
        Galsafen galsafen = connect();
        galsafen.setTXpower(GalsafenBleManager.TXPowerType.p4dBm);
        pass(100);
        assertTrue(galsafen.isTxPowerOn());
        // p4dBm must arrive at the band as 4.
        assertEquals(4, band.txPower());
    }

    @Test
    public void hidFunctionReachesTheBand() {
        Galsafen galsafen = connect();
        galsafen.set_HID_func((byte) 3, (byte) 7);
        pass(100);
        assertArrayEquals(new byte[]{3, 7}, band.hidFunction());
    }

    @Test
    public void disconnectDropsTheLink() {
        Galsafen galsafen = connect();
        galsafen.disconnect();
        pass(500);
        assertFalse(galsafen.isConnected());
        assertEquals(List.of(true, false), states);
        assertFalse(band.isConnected());
    }

    @Test
    public void aBandThatGoesIsReportedAndReconnectsWhenBack() {
        Galsafen galsafen = connect();
        // The same Galsafen object must report the loss and reconnect on its own, giving true,
        // false, true.
        band.disappear();
        pass(1000);
        assertFalse(galsafen.isConnected());
        band.appear();
        pass(1000);
        assertTrue(galsafen.isConnected());
        assertEquals(List.of(true, false, true), states);
    }

    @Test
    public void sncDataReachesTheListener() {
        Galsafen galsafen = connect();
        List<float[]> snc = new ArrayList<>();
        galsafen.setOnSncReady((ts, data) -> snc.add(data));
        // 200 ms of an open link must deliver at least one SNC packet.
        pass(200);
        assertFalse(snc.isEmpty());
    }
}
