package activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;

import RenvoRia.Galsafen;
import RenvoRia.GestureType;
import app.connection.DeviceConnection;
import app.core.HostDeviceEntity;
import app.user.HostDeviceStore;
import bluetooth.BleManager;
import computer.Computer;
import device.GalsafenDevice;
import il.co.wearabledevices.Galsafen.GalsafenInspire;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/**
 * Control of a computer from the device screen: a bonded computer is chosen, connected and
 * clicked through ControlledDeviceActivity, and forgotten from DeviceActivity's list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Computer.class)
public class ComputerControlTest {

    static final String COMPUTER = "5C:F3:70:8A:21:07";

    Application app;
    Computer computer;
    GalsafenDevice band;
    /**
     * The manager is a static holder's instance shared by every test in the run, so appStarts
     * resets its fields.
     */
    BleManager manager = BleManager.Holder.INSTANCE;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        computer = Computer.place(COMPUTER, "Office PC");
        band = new GalsafenDevice("AA:BB:CC:DD:EE:21");
        band.appear();
        appStarts();
    }

    /** The app's statics as its process starts, and the band connected. */
    void appStarts() {
        Galsafen.mGalsafen = null;
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        HostDeviceStore.instance = null;
        // the manager is one for the whole run: it starts each test with no profile
        manager.listeners.clear();
        manager.setActiveListener(null);
        manager.hidDevice = null;
        manager.requested = manager.registered = false;
        manager.pendingDevice = null;
        manager.buttons = 0;
        // Reconnects the band after the reset. The second lets the connection settle.
        GalsafenInspire.instance.deviceManager.getGalsafen(app, band.address);
        pass(1000);
    }

    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen that the last one started, set up. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    DeviceActivity deviceScreen() {
        return Robolectric.buildActivity(DeviceActivity.class, new Intent(app, DeviceActivity.class).putExtra("position", 0)).setup().get();
    }

    /** The buttons of DeviceActivity's list of controlled computers. */
    String[] listed(DeviceActivity screen) {
        RecyclerView list = screen.findViewById(R.id.controlledDevicesRV);
        // Only the laid-out children are read, and each one must be a Button.
        String[] texts = new String[list.getChildCount()];
        for (int i = 0; i < texts.length; i++) texts[i] = ((Button) list.getChildAt(i)).getText().toString();
        return texts;
    }

    ControlledDeviceActivity chooseAndConnect() {
        // A bonded host's row reads "<name> - <address>".
        return chooseAndConnect("Office PC - " + COMPUTER);
    }

    /** Chosen from the device screen among the bonded devices; its control screen, switched on. */
    ControlledDeviceActivity chooseAndConnect(String host) {
        DeviceActivity screen = deviceScreen();
        RecyclerView list = screen.findViewById(R.id.controlledDevicesRV);
        // The last row of the list is always the add entry, as 515 and 522 show.
        list.getChildAt(list.getChildCount() - 1).performClick();   // "Add controlled device"
        ConnectActivity connect = next(screen, ConnectActivity.class);
        connect.onNextClicked(null);
        pass(100);
        RecyclerView hosts = connect.findViewById(R.id.discoveredRecyclerView);
        // Every row with this text is clicked. If none matches, nothing is started and next()
        // fails.
        for (int i = 0; i < hosts.getChildCount(); i++) {
            Button row = hosts.getChildAt(i).findViewById(R.id.deviceButton);
            if (row.getText().toString().equals(host)) row.performClick();
        }
        // Long enough for the connect screen to start ControlledDeviceActivity.
        pass(6100);
        ControlledDeviceActivity controlled = next(connect, ControlledDeviceActivity.class);
        // Gestures reach the computer only once the control switch is on.
        controlled.controlSwitch.performClick();
        pass(10);
        return controlled;
    }

    @Test
    public void aChosenComputerGetsTheClickChosenForEachGesture() {
        ControlledDeviceActivity controlled = chooseAndConnect();
        assertTrue(computer.isConnected());
        assertEquals("Office PC", controlled.nameText.getText().toString());
        assertEquals("Office PC", HostDeviceStore.getInstance(app).findHostDevice(COMPUTER, band.address).name);

        // Spinner 2 is the Index gesture's. Tap keeps its left click, so the events arrive in
        // gesture order.
        controlled.gestureSpinners[2].setSelection(ControlledDeviceActivity.ClickType.MID_CLICK.ordinal());
        pass(10);
        band.gesture(GestureType.Tap);
        pass(300);
        band.gesture(GestureType.Index);
        pass(300);
        assertEquals(List.of("click left", "click middle"), computer.events);
    }

    /** A slider moved by the user: its listener hears the touch end at this progress. */
    void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so it is called here directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** A computer chosen again, with its stored connection, opens its own control screen, not the one chosen last. */
    @Test
    public void aComputerChosenAgainOpensItsOwnScreen() {
        Computer.place("5C:F3:70:8A:21:08", "Home PC");
        chooseAndConnect().onBackPressed();
        chooseAndConnect("Home PC - 5C:F3:70:8A:21:08").onBackPressed();
        // The third choice is Office PC again, and its screen shows its own name, not Home PC.
        assertEquals("Office PC", chooseAndConnect().nameText.getText().toString());
    }

    @Test
    public void theSlidersSetThePointerSpeedAndThePressureThatDrags() {
        ControlledDeviceActivity controlled = chooseAndConnect();
        slide(controlled.velocitySeekBar, 25);
        slide(controlled.pressureSeekBar, 30);
        band.move(0.3f, 0f);
        pass(400);
        int dx = 0;
        // Byte 1 of each report is a signed x step, and the steps are summed.
        for (byte[] report : computer.reports) dx += report[1];
        // 0.3 rad of a half turn, over DeviceConnection.MOUSE_SPAN steps, at a quarter speed
        assertEquals(0.3 / Math.PI * DeviceConnection.MOUSE_SPAN * 0.25, dx, 6);

        // Cleared so that the press is the first event recorded.
        computer.events.clear();
        band.press(0.55f);  // a fingertip pressure of about 0.39
        pass(100);
        band.move(0.3f, 0f);
        pass(400);
        assertEquals("press left", computer.events.get(0));
    }

    @Test
    public void theComputerDisconnectingShowsOnItsScreen() {
        ControlledDeviceActivity controlled = chooseAndConnect();
        assertEquals(R.drawable.ic_galsafen_device_connected, shadowOf(controlled.statusImage.getDrawable()).getCreatedFromResId());
        computer.disconnect();
        pass(10);
        assertEquals(R.drawable.ic_galsafen_device_not_connected, shadowOf(controlled.statusImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aForgottenComputerLeavesTheListAndIsDisconnected() {
        ControlledDeviceActivity controlled = chooseAndConnect();
        controlled.onBackPressed();
        DeviceActivity screen = next(controlled, DeviceActivity.class);
        assertArrayEquals(new String[] {"Office PC", "Add controlled device"}, listed(screen));

        RecyclerView list = screen.findViewById(R.id.controlledDevicesRV);
        View item = list.getChildAt(0);
        // The long click opens the row's context menu, and the chosen item is passed straight to
        // the screen.
        item.performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(R.id.item_forget_device));
        pass(10);
        assertArrayEquals(new String[] {"Add controlled device"}, listed(screen));
        assertFalse(computer.isConnected());
        // Forgetting the computer also removes its connection from the device manager.
        assertTrue(GalsafenInspire.instance.deviceManager.connections.isEmpty());
        assertNull(HostDeviceStore.getInstance(app).findHostDevice(COMPUTER, band.address));
    }

    @Test
    public void aStoredComputerIsFoundAndListedAgainOnceTheAppHasRestarted() {
        chooseAndConnect();
        // the app's process ends, dropping the band's link, and starts again: a new Application,
        // the same database
        band.disappear();
        band.appear();
        // attachBaseContext is protected, so it is reached through reflection. The new Application
        // then shares the old one's database files.
        GalsafenInspire restarted = new GalsafenInspire();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        // Runs after onCreate, so the band is connected through the restarted app's device
        // manager.
        appStarts();

        DeviceActivity screen = deviceScreen();
        // The stored computer shows up only after an inquiry has completed.
        pass(Computer.INQUIRY_MS);
        assertArrayEquals(new String[] {"Office PC", "Add controlled device"}, listed(screen));
    }
}
