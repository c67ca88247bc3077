package RenvoRia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import RenvoRia.HandType;
import RenvoRia.cloud.model.Calibration;
import RenvoRia.cloud.model.User;
import app.core.CalibrationEntity;
import app.core.UserEntity;
import app.user.CalibrationStore;
import app.user.UserManager;
import cloud.CloudServer;
import localDatabase.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    CloudServer server;
    Context context;
    final List<String> answers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new CloudServer();
        System.setProperty(Client.URL_SETTING, server.url());
        Client.mRetrofit = null;
        context = RuntimeEnvironment.getApplication();
        AppDatabase.instance = null;
        UserManager.instance = null;
        CalibrationStore.instance = null;
    }

    @After
    public void stopServer() throws InterruptedException {
        // every answer reaches the main looper before the app goes away
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) Client.mRetrofit.callFactory()).dispatcher();
        for (int i = 0; i < 500 && calls.runningCallsCount() + calls.queuedCallsCount() > 0; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty(Client.URL_SETTING);
    }

    /** Runs the main looper until the client has answered as often as expected. */
    void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(answers.toString(), count, answers.size());
    }

    <T> T answer(Class<T> type, Consumer<String> onResponse) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String text = method.getName().equals("onFailure") ? "failure: " + args[0] : String.valueOf(args[0]);
            answers.add(text);
            if (method.getName().equals("onResponse")) onResponse.accept(text);
            return null;
        }));
    }

    String signUpAndIn(String email, String password) throws InterruptedException {
        Client.createAccount(email, password, answer(CreateAccountCallback.class, text -> { }));
        await(answers.size() + 1);
        String[] token = new String[1];
        Client.getAccountToken(email, password, answer(GetAccountTokenCallback.class, text -> token[0] = text));
        await(answers.size() + 1);
        return token[0];
    }

    @Test
    public void signingUpThenInGivesAToken() throws Exception {
        String token = signUpAndIn("dana@example.com", "secret1");

        assertNotNull(token);
        assertEquals("dana@example.com", server.tokens.get(token));
    }

    @Test
    public void aResetPasswordIsTheOneThatSignsIn() throws Exception {
        signUpAndIn("dana@example.com", "secret1");
        Client.resetPassword("dana@example.com", "secret2", answer(ResetPasswordCallback.class, text -> { }));
        await(3);
        Client.getAccountToken("dana@example.com", "secret2", answer(GetAccountTokenCallback.class, text -> { }));
        await(4);

        assertFalse(answers.get(3).startsWith("failure"));
    }

    @Test
    public void accountMistakesAreReported() throws Exception {
        signUpAndIn("dana@example.com", "secret1");
        Client.createAccount("dana@example.com", "other1", answer(CreateAccountCallback.class, text -> { }));
        Client.getAccountToken("dana@example.com", "wrong1", answer(GetAccountTokenCallback.class, text -> { }));
        Client.getAccountToken("eli@example.com", "secret1", answer(GetAccountTokenCallback.class, text -> { }));
        Client.resetPassword("eli@example.com", "secret1", answer(ResetPasswordCallback.class, text -> { }));
        await(6);

        assertTrue(answers.contains("failure: account with this email is already exist, choose another email"));
        assertTrue(answers.contains("failure: invalid email/password"));
        assertTrue(answers.contains("failure: there is no such account corresponding to this email."));
        assertTrue(answers.contains("failure: there is no such account corresponding to this email"));
    }

    @Test
    public void usersAndTheirCalibrationsAreUploadedAndDownloaded() throws Exception {
        String token = signUpAndIn("dana@example.com", "secret1");
        context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", token).apply();
        UserManager users = UserManager.getInstance(context);
        users.addUser(new UserEntity("Dana"));
        CalibrationStore.getInstance(context).addCalibration(new CalibrationEntity("Dana", "{\"Tap\":[[1.0,0.0,0.0]]}", 0.5f, 0.1f, HandType.Left.ordinal()));
        Client.saveUsersInCloud(token, Collections.singletonList(new User("Eli", null, new Calibration("{}", 2.5f, -0.3f))),
                answer(UploadUsersCallback.class, text -> { }));
        await(3);

        users.syncWithCloud();
        for (int i = 0; i < 500 && (users.getUsers().size() < 2 || server.users("dana@example.com").size() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("{\"Tap\":[[1.0,0.0,0.0]]}", server.accounts.get("dana@example.com").users.get("Dana").leftCalibration.gesturesJson);
        assertEquals(2, users.getUsers().size());
        assertEquals(2.5f, CalibrationStore.getInstance(context).loadCalibration("Eli", HandType.Right).scale, 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Galsafen/Users/Eli/right.json").exists());
    }

    @Test
    public void aRefusedTokenSignsTheUserOut() throws Exception {
        context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE).edit().putString("TOKEN", "stale").apply();
        UserManager users = UserManager.getInstance(context);

        users.syncWithCloud();
        for (int i = 0; i < 500 && users.isSignedIn(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(users.isSignedIn());
    }

    @Test
    public void aUserIsDeleted() throws Exception {
        String token = signUpAndIn("dana@example.com", "secret1");
        Client.saveUsersInCloud(token, Collections.singletonList(new User("Eli", null, null)), answer(UploadUsersCallback.class, text -> { }));
        await(3);
        Client.deleteUser(token, "Eli", answer(DeleteUserCallback.class, text -> { }));
        await(4);

        assertEquals("deleted", answers.get(3));
        assertTrue(server.users("dana@example.com").isEmpty());
    }
}
