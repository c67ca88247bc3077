package app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import RenvoRia.Galsafen;
import RenvoRia.HandType;
import app.core.CalibrationEntity;
import app.core.DeviceEntity;
import app.core.HostDeviceEntity;
import app.core.TestResultEntity;
import app.core.UserEntity;
import app.storage.dao.DeviceDaoImpl;
import app.storage.dao.TestResultDaoImpl;
import localDatabase.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    Context context;

    @Before
    public void freshStores() {
        context = RuntimeEnvironment.getApplication();
        // Closed before the reference is dropped, so that the next getInstance opens a new
        // database without the old connection still open.
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        // All the stores are singletons; nulling them makes each test build them again over the
        // fresh database.
        UserManager.instance = null;
        CalibrationStore.instance = null;
        TestResultStore.instance = null;
        HostDeviceStore.instance = null;
    }

    @Test
    public void usersAreAddedListedAndDeleted() {
        UserManager users = UserManager.getInstance(context);
        users.addUser(new UserEntity("Dana"));
        users.addUser(new UserEntity("Eli"));

        // The last added user becomes the current one.
        assertEquals("Eli", UserManager.currentUser.userName);
        assertEquals(2, users.getUsers().size());
        assertEquals("Dana", AppDatabase.getInstance(context).getUserDao().findUser("Dana").userName);

        users.removeUser(UserManager.currentUser);
        // Removing the current user makes the remaining one current.
        assertEquals("Dana", UserManager.currentUser.userName);
        users.removeUser(UserManager.currentUser);
        // Removing the last user leaves a user named Default, which getUsers does not list.
        assertEquals("Default", UserManager.currentUser.userName);
        assertTrue(users.getUsers().isEmpty());
    }

    @Test
    public void theLastUserComesBackAndAMissingOneFallsBackToTheFirst() {
        UserManager.getInstance(context).addUser(new UserEntity("Dana"));
        UserManager.getInstance(context).addUser(new UserEntity("Eli"));
        // Dropping the instance makes getInstance read the current user from storage again, as
        // after a restart.
        UserManager.instance = null;
        assertEquals("Eli", UserManager.getInstance(context).currentUser.userName);

        // Deleted directly in the DAO; the rebuilt manager then falls back to the first user.
        AppDatabase.getInstance(context).getUserDao().deleteUser(new UserEntity("Eli"));
        UserManager.instance = null;
        assertEquals("Dana", UserManager.getInstance(context).currentUser.userName);
        assertNull(AppDatabase.getInstance(context).getUserDao().findUser("Eli"));
    }

    @Test
    public void calibrationsAreKeptPerUserAndHandInTheDatabaseAndTheUserFiles() {
        UserManager.getInstance(context).addUser(new UserEntity("Dana"));
        UserManager.getInstance(context).addUser(new UserEntity("Eli"));
        Galsafen galsafen = new Galsafen(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        CalibrationStore store = CalibrationStore.getInstance(context);
        // currentHand is static and decides which hand a save is filed under.
        CalibrationStore.currentHand = HandType.Right;

        store.saveCalibrationLocally(galsafen);
        // A second save for the same user and hand still leaves one calibration: it replaces the
        // first.
        store.saveCalibrationLocally(galsafen);

        CalibrationEntity right = store.loadCalibration("Eli", HandType.Right);
        assertEquals(galsafen.getCalibration().getJsonGesturesCalibration(), right.gesturesJson);
        assertEquals(1, store.loadCalibrations("Eli").size());
        assertNull(store.loadCalibration("Eli", HandType.Left));
        assertNull(store.loadCalibration("Dana", HandType.Right));
        // The file goes to Galsafen/Users/<user>/<hand in lower case>.json under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Galsafen/Users/Eli/right.json");
        assertTrue(file.exists());
        assertTrue(galsafen.getCalibration().loadCalibration("Eli", "right"));
    }

    @Test
    public void deviceNamesAreKeptAndRenamed() {
        DeviceDaoImpl devices = (DeviceDaoImpl) AppDatabase.getInstance(context).getDeviceDao();
        devices.__insertionAdapterOfDeviceEntity.insert(new DeviceEntity("AA:BB:CC:DD:EE:01", "EE:01"));
        // The update matches the row by address and renames it.
        devices.__updateAdapterOfDeviceEntity.handle(new DeviceEntity("AA:BB:CC:DD:EE:01", "Left band"));

        assertEquals("Left band", HostDeviceStore.getInstance(context).findDeviceName("AA:BB:CC:DD:EE:01"));
        assertNull(HostDeviceStore.getInstance(context).findDeviceName("AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void hostDevicesAreKeptPerWristband() {
        AppDatabase.getInstance(context).getHostDeviceDao().insert(new HostDeviceEntity("11:22:33:44:55:66", "Laptop", "AA:BB:CC:DD:EE:01"));

        HostDeviceStore hosts = HostDeviceStore.getInstance(context);
        assertEquals("Laptop", hosts.findHostDevice("11:22:33:44:55:66", "AA:BB:CC:DD:EE:01").name);
        assertNull(hosts.findHostDevice("11:22:33:44:55:66", "AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void testResultsAreSavedLoadedByUserHandAndGestureAndCleared() {
        TestResultDaoImpl dao = (TestResultDaoImpl) AppDatabase.getInstance(context).getTestResultDao();
        // Two left taps for the first user, one right tap, and one tap for the second user.
        dao.__insertionAdapterOfTestResultEntity.insert(new TestResultEntity("Dana", "Left", "Tap", "Tap"));
        dao.__insertionAdapterOfTestResultEntity.insert(new TestResultEntity("Dana", "Left", "Tap", "Index"));
        dao.__insertionAdapterOfTestResultEntity.insert(new TestResultEntity("Dana", "Right", "Tap", "Tap"));
        dao.__insertionAdapterOfTestResultEntity.insert(new TestResultEntity("Eli", "Left", "Tap", "Tap"));
        TestResultStore results = TestResultStore.getInstance(context);

        List<TestResultEntity> danaLeftTaps = results.loadTestResults("Dana", "Left", "Tap");
        assertEquals(2, danaLeftTaps.size());
        // Each inserted row gets its own id.
        assertNotEquals(danaLeftTaps.get(0).id, danaLeftTaps.get(1).id);

        results.deleteUserTestResults("Dana");
        // Only the other user's row is left.
        assertEquals(1, results.loadTestResults().size());
        assertEquals("Eli", results.loadTestResults().get(0).userName);
    }
}
