package RenvoRia.cloud;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.user.CalibrationStore;
import app.user.UserManager;
import cloud.CloudServer;
import localDatabase.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    CloudServer server;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer();
        // The server's URL reaches Client through a system property. Clearing mRetrofit keeps no
        // client from an earlier test.
        System.setProperty(Client.URL_SETTING, server.url());
        Client.mRetrofit = null;
        context = RuntimeEnvironment.getApplication();
        // The open database is closed before its instance is dropped.
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
    }

    @After
    public void stopServer() throws InterruptedException {
        // every answer reaches the main looper before the app goes away
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) Client.mRetrofit.callFactory()).dispatcher();
        // Waits up to 500 × 10 ms = 5 s. Client.mRetrofit must be set by then, so every test here
        // has to make a request.
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty(Client.URL_SETTING);
    }

    @Test
    public void aRefusedTokenSignsTheUserOut() throws Exception {
        // Written before UserManager is created, so it starts signed in with the stale token.
        context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", "stale").apply();
        UserManager users = UserManager.getInstance(context);

        users.syncWithCloud();
        // Polls for up to 5 s. The answer arrives on a network thread and is handled on the main
        // looper, so both the wait and the idle are needed.
        for (int i = 0; i < 500 && users.isSignedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(users.isSignedIn());
    }
}
