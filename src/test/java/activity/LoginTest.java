package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import RenvoRia.HandType;
import RenvoRia.cloud.Client;
import RenvoRia.cloud.model.Calibration;
import RenvoRia.cloud.model.User;
import app.core.CalibrationEntity;
import app.core.MessageDialog;
import app.core.UserEntity;
import app.user.CalibrationStore;
import app.user.UserManager;
import cloud.CloudServer;
import il.co.wearabledevices.Galsafen.R;
import localDatabase.AppDatabase;

/** The account's jobs as the login and account screens run them against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static final String EMAIL = "dana@example.com";

    CloudServer server;
    Application app;
    SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        // The Retrofit client is dropped so the next call builds one against this server's URL,
        // not one cached from an earlier test.
        System.setProperty(Client.URL_SETTING, server.url());
        Client.mRetrofit = null;
        app = RuntimeEnvironment.getApplication();
        // The file where the app keeps TOKEN and IS_SIGNED_IN.
        preferences = app.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
        // Static state, so it would otherwise keep a sign-in from an earlier test.
        MainActivity.userEmail = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        // every answer reaches the main looper before the app goes away
        answered();
        // The server stops only after answered(), so no call of the app meets a closed port.
        server.stop();
        System.clearProperty(Client.URL_SETTING);
    }

    /** Runs the main looper until the app's calls have had their answers. */
    void answered() throws InterruptedException {
        if (Client.mRetrofit != null) {
            // The cast holds only while the client runs on OkHttp, Retrofit's default call
            // factory.
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) Client.mRetrofit.callFactory()).dispatcher();
            // Running plus queued at zero means no call is in flight. The idle that follows
            // delivers the callbacks they posted to the main looper.
            until(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's calls go over HTTP on other threads. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. If the condition never holds, this returns
        // without failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The login screen as the account screen opens it for someone not signed in. */
    LoginActivity openLogin() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.txtEmail).performClick();
        // The login screen is built from the intent the account screen started, extras included.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
    }

    /** Types the e-mail and password and presses the screen's button; returns the message shown. */
    String enter(LoginActivity login, String email, String password) throws InterruptedException {
        // Reset so that the latest dialog can only come from this entry.
        ShadowDialog.reset();
        login.emailInput.setText(email);
        login.passwordInput.setText(password);
        login.enterButton.performClick();
        // Returns null when the screen finished without a dialog, or when neither happened within
        // the wait.
        until(() -> ShadowDialog.getLatestDialog() != null || login.isFinishing());
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
    }

    CloudServer.Holder account(String password, User... users) {
        CloudServer.Holder holder = new CloudServer.Holder(password);
        // Users are keyed by name, so a second user with the same name replaces the first.
        for (User user : users) holder.users.put(user.name, user);
        server.accounts.put(EMAIL, holder);
        return holder;
    }

    @Test
    public void signingUpMakesTheAccount() throws Exception {
        LoginActivity login = openLogin();
        // Switches the screen to sign-up. After the account is made it returns to LOGIN mode.
        login.findViewById(R.id.txtRightBottom).performClick();

        assertEquals("Account created.\nGo to your inbox to activate it.", enter(login, EMAIL, "secret1"));
        assertEquals("secret1", server.accounts.get(EMAIL).password);
        assertEquals(LoginActivity.Mode.LOGIN, login.mode);
    }

    @Test
    public void loggingInKeepsTheTokenAndDownloadsTheAccountsUsers() throws Exception {
        account("secret1", new User("Eli", null, new Calibration("{\"Tap\":[[1.0,0.0,0.0]]}", 2.5f, -0.3f)));
        LoginActivity login = openLogin();

        assertNull(enter(login, EMAIL, "secret1"));
        // The calibration is stored after the login's own answer, so the test waits for it
        // separately.
        until(() -> CalibrationStore.getInstance(app).loadCalibration("Eli", HandType.Right) != null);

        // The stored token is one the server maps back to this e-mail.
        assertEquals(EMAIL, server.tokens.get(preferences.getString("TOKEN", null)));
        assertTrue(preferences.getBoolean("IS_SIGNED_IN", false));
        assertEquals(EMAIL, MainActivity.userEmail);
        assertEquals("Eli", UserManager.getInstance(app).currentUser.userName);
        // The 2.5 passed to Calibration arrives as the stored scale, matched exactly.
        assertEquals(2.5f, CalibrationStore.getInstance(app).loadCalibration("Eli", HandType.Right).scale, 0);
        // Each user's calibration is also written as a file, named by user and hand.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Galsafen/Users/Eli/right.json").exists());
        assertEquals(AccountActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** An account without users, on a phone without any: the sign-in keeps the default user. */
    @Test
    public void loggingIntoAnAccountWithoutUsersKeepsTheDefaultUser() throws Exception {
        account("secret1");
        assertNull(enter(openLogin(), EMAIL, "secret1"));
        // Lets the user download finish before the current user is checked.
        answered();
        assertEquals("Default", UserManager.getInstance(app).currentUser.userName);
    }

    @Test
    public void loggingInUploadsThePhonesUsersAndCalibrations() throws Exception {
        CloudServer.Holder holder = account("secret1");
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
        // The hand is stored as its ordinal. A left calibration is uploaded as leftCalibration,
        // and the right one stays null.
        CalibrationStore.getInstance(app).addCalibration(new CalibrationEntity("Dana", "{\"Index\":[[0.0,1.0,0.0]]}", 0.5f, 0.1f, HandType.Left.ordinal()));

        enter(openLogin(), EMAIL, "secret1");
        until(() -> holder.users.containsKey("Dana"));

        assertEquals("{\"Index\":[[0.0,1.0,0.0]]}", holder.users.get("Dana").leftCalibration.gesturesJson);
        assertNull(holder.users.get("Dana").rightCalibration);
    }

    @Test
    public void resettingThePasswordChangesIt() throws Exception {
        CloudServer.Holder holder = account("secret1");
        LoginActivity login = openLogin();
        // Switches the screen to reset mode. The typed password becomes the new one.
        login.findViewById(R.id.resetPasswordLayout).performClick();

        assertEquals("A reset link was sent to your email.", enter(login, EMAIL, "secret2"));
        assertEquals("secret2", holder.password);
        assertEquals(LoginActivity.Mode.LOGIN, login.mode);
    }

    @Test
    public void deletingTheCurrentUserDeletesItInTheCloudToo() throws Exception {
        CloudServer.Holder holder = account("secret1", new User("Dana", null, null), new User("Eli", null, null));
        // A token the server knows stands for a signed-in session without going through the login
        // screen.
        server.tokens.put("token-1", EMAIL);
        preferences.edit().putString("TOKEN", "token-1").apply();
        UserManager.getInstance(app).addUser(new UserEntity("Dana"));
        UserManager.getInstance(app).addUser(new UserEntity("Eli"));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();

        // Eli, the user added last, is the one deleted in both places, and Dana becomes current.
        account.findViewById(R.id.btnDeleteUser).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        until(() -> !holder.users.containsKey("Eli"));

        assertEquals("[Dana]", holder.users.keySet().toString());
        assertEquals(1, UserManager.getInstance(app).getUsers().size());
        assertEquals("Dana", UserManager.getInstance(app).currentUser.userName);
    }

    @Test
    public void aNewAccountNeedsAnAtAndSixCharacters() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.txtRightBottom).performClick();

        login.emailInput.setText(EMAIL);
        login.passwordInput.setText("short");
        login.enterButton.performClick();
        // A five-character password is refused on the phone with a toast, before any request is
        // sent.
        assertEquals("password must be 6 characters or more", ShadowToast.getTextOfLatestToast());

        // An e-mail without @ brings no dialog and no request. enter returns null after its full
        // wait.
        assertNull(enter(login, "dana.example.com", "secret1"));
        assertTrue(server.accounts.isEmpty());
    }

    @Test
    public void theServersRefusalsAreShown() throws Exception {
        account("secret1");
        LoginActivity login = openLogin();

        assertEquals("invalid email/password", enter(login, EMAIL, "wrong1"));
        assertEquals("there is no such account corresponding to this email.", enter(login, "eli@example.com", "secret1"));
        // Sign-up mode: an e-mail already taken is refused, and the stored password stays
        // unchanged.
        login.findViewById(R.id.txtRightBottom).performClick();
        assertEquals("account with this email is already exist, choose another email", enter(login, EMAIL, "other1"));
        assertEquals("secret1", server.accounts.get(EMAIL).password);
    }
}
