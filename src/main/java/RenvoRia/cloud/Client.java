/*
 * Wraps the WLD server's REST calls behind static methods that report back through small callback
 * interfaces. Each method builds a request body, gets the shared service proxy from
 * getApiInterface, enqueues the call, and maps the HTTP status to either onResponse or onFailure,
 * with fixed messages per endpoint. The Retrofit instance and its OkHttp client are built once, on
 * first use, and kept in static fields that every call shares. The base URL is read at that moment
 * from the cloud.url system property, falling back to WldServerApi.URL_BASE, so the property must
 * be set before the first request. Callbacks run on the Android main thread.
 */
package RenvoRia.cloud;

import RenvoRia.cloud.model.Account;
import RenvoRia.cloud.model.Calibration;
import RenvoRia.cloud.model.User;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Client {
    /** The setting that points the client at another server than URL_BASE. */
    public static final String URL_SETTING = "cloud.url";
    /**
     * Service proxy created together with mRetrofit inside getApiInterface; it stays null until
     * that method first runs.
     */
    public static WldServerApi mApiInterface;
    /**
     * Cached Retrofit instance; its null check is what decides whether getApiInterface builds a
     * new client.
     */
    public static Retrofit mRetrofit;

    /**
     * Posts email and password to signup with the third Account field left null. Status 200
     * reports response.toString(), which describes the HTTP response rather than its body. Status
     * 500 is reported as an email already in use, and any other status as a server error.
     */
    public static void createAccount(String email, String password, CreateAccountCallback callback)
    {
        Account newAccount = new Account(email,password,null);
        Call<Account> createAccount = getApiInterface().createAccount(newAccount);

        // enqueue returns at once, so this method finishes before the server answers; the callback
        // fires later on the main thread.
        createAccount.enqueue(new retrofit2.Callback<Account>() {
            @Override
            public void onResponse(@NotNull Call<Account> call, @NotNull retrofit2.Response<Account> response)
            {
                int responseCode = response.code();
                switch (responseCode)
                {
                    case 200:
                        //success
                        callback.onResponse(response.toString());
                        break;
                    case 500:
                        callback.onFailure("account with this email is already exist, choose another email");
                        break;
                    default:
                        callback.onFailure("internal server error");
                        break;
                }

            }

            @Override
            public void onFailure(@NotNull Call<Account> call, @NotNull Throwable t)
            {
                // Covers network or conversion errors, where no status exists; the forwarded text
                // is Throwable.getMessage(), which can be null.
                Log.d("onFailure", t.toString());
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * On status 200 the callback receives only the token read from the parsed Account body.
     * Statuses 501 to 505 each map to their own fixed message, and any other status maps to a
     * generic server error.
     */
    public static void getAccountToken(String email, String password, GetAccountTokenCallback callback)
    {
        Account account = new Account(email, password, null);
        Call<Account> getAccountToken = getApiInterface().getAccountToken(account);
        getAccountToken.enqueue(new retrofit2.Callback<Account>() {
            @Override
            public void onResponse(@NotNull Call<Account> call,
                                   @NotNull retrofit2.Response<Account> response)
            {
                int responseCode = response.code();
                switch (responseCode)
                {
                    case 200:
                        //success
                        Account tokenAccount = response.body();
                        callback.onResponse(tokenAccount.getToken());
                        break;
                    case 501:
                        callback.onFailure("signin request must contain in body json with the fields:id,password");
                        break;
                    case 502:
                        callback.onFailure("there is no such account corresponding to this email.");
                        break;
                    case 503:
                        callback.onFailure("this account is not activated yet.\ngo to your inbox to activate.");
                        break;
                    case 504:
                        callback.onFailure("invalid email/password");
                        break;
                    case 505:
                        callback.onFailure("couldn't sign in your account - internal server error");
                        break;
                    default:
                        callback.onFailure("internal server error");
                        break;

                }
            }

            @Override
            public void onFailure(@NotNull Call<Account> call, @NotNull Throwable t)
            {
                Log.d("onFailure", t.toString());
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * reset_password travels in the password slot of the Account. On status 200 the callback gets
     * the parsed body's toString().
     */
    public static void resetPassword(String email, String reset_password, ResetPasswordCallback callback)
    {
        Account reset_password_account = new Account(email, reset_password, null);
        Call<Account> resetAccountPassword = getApiInterface().resetPassword(reset_password_account);
        resetAccountPassword.enqueue(new retrofit2.Callback<Account>() {
            @Override
            public void onResponse(@NotNull Call<Account> call,
                                   @NotNull retrofit2.Response<Account> response)
            {
                int responseCode = response.code();
                switch (responseCode)
                {
                    case 200:
                        //success
                        callback.onResponse(response.body().toString());
                        break;
                    case 500:
                        callback.onFailure("there is no such account corresponding to this email");
                        break;
                    case 501:
                        callback.onFailure("couldn't reset your account password - this account is not active yet");
                        break;
                    case 502:
                        callback.onFailure("couldn't reset your account password - internal server error");
                        break;
                    default:
                        callback.onFailure("internal server error");
                        break;
                }

            }

            @Override
            public void onFailure(@NotNull Call<Account> call, @NotNull Throwable t)
            {
                Log.d("onFailure", t.toString());
                callback.onFailure(t.getMessage());
            }
        });

    }

    /**
     * The token is sent unchanged as the Authorization header, with no prefix added here. A
     * non-200 status passes on the HTTP reason phrase from response.message().
     */
    public static void downloadUsers(String token, GetUsersCallback callback)
    {
        Call<List<User>> listOfUsers = getApiInterface().downloadUsers(token);
        listOfUsers.enqueue(new retrofit2.Callback<List<User>>()
        {
            @Override
            public void onResponse(@NotNull Call<List<User>> call,
                                   @NotNull retrofit2.Response<List<User>> response)
            {
                int responseCode = response.code();
                if(responseCode == 200)
                    callback.onResponse(response.body());
                else
                    callback.onFailure(response.message());
            }

            @Override
            public void onFailure(@NotNull Call<List<User>> call, @NotNull Throwable t)
            {
                Log.d("onFailure", t.toString());
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Sends one upload request per user, all enqueued together with no order guaranteed between
     * them, so the callback fires once per user. For example, three users produce three
     * onResponse/onFailure calls in any mix and order, while an empty list sends nothing and never
     * calls back.
     */
    public static void saveUsersInCloud(String token, List<User> userList, UploadUsersCallback callback)
    {
        for(User user:userList)
        {
            Call<Calibration> uploadUserCalibration = getApiInterface().uploadUser(token, user);
            uploadUserCalibration.enqueue(new retrofit2.Callback<Calibration>()
            {
                @Override
                public void onResponse(@NotNull Call<Calibration> call,
                                       @NotNull Response<Calibration> response)
                {
                    int responseCode = response.code();
                    if(responseCode == 200)
                    {
                        // Reports the Response's description, not the Calibration the server
                        // returned.
                        callback.onResponse(response.toString());
                    }
                    else
                        callback.onFailure(response.toString());
                }

                @Override
                public void onFailure(@NotNull Call<Calibration> call,
                                      @NotNull Throwable t)
                {
                    Log.d("onFailure", t.toString());
                    callback.onFailure(t.getMessage());
                }
            });
        }
    }

    /**
     * Builds the JSON body by hand with the single key user_name. JSONObject.quote escapes quotes
     * and backslashes, so bob becomes {"user_name": "bob"} and a"b becomes {"user_name": "a\"b"}.
     */
    public static void deleteUser(String token, String user_name, DeleteUserCallback callback)
    {

        MediaType mediaType = MediaType.get("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, "{\"user_name\": "+ JSONObject.quote(user_name) +"}");

        // The answer is typed as String, which the scalars converter handles because it is
        // registered first.
        Call<String> deleteUserCall = getApiInterface().deleteUser(token,requestBody);
        deleteUserCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NotNull Call<String> call,
                                   @NotNull retrofit2.Response<String> response)
            {
                int responseCode = response.code();
                if(responseCode == 200)
                    callback.onResponse(response.body());
                else
                    callback.onFailure(response.toString());
            }

            @Override
            public void onFailure(@NotNull Call<String> call, @NotNull Throwable t)
            {
                // Unlike the other methods, this failure path forwards the message without logging
                // it.
                callback.onFailure(t.getMessage());
            }
        });
    }

    /**
     * Lazily builds Retrofit and the service proxy on the first call and returns the cached proxy
     * after that. Retrofit tries converter factories in the order they are added. Scalars
     * therefore claims String and primitive bodies, and Gson takes everything else, such as
     * Account, User and List<User>. With Gson first, it would also claim String bodies.
     */
    public static WldServerApi getApiInterface()
    {
        if(mRetrofit == null)
        {
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty(URL_SETTING, WldServerApi.URL_BASE))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getUnsafeOkHttpClient())
                    // answers reach the callers on the main thread, as Retrofit does on Android
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            // The proxy is created only with the Retrofit instance, so both fields are filled
            // together.
            mApiInterface = mRetrofit.create(WldServerApi.class);
        }
        return mApiInterface;
    }


    /**
     * Builds an OkHttp client whose trust manager hands server-chain checks to the platform's
     * default trust manager and whose hostname verifier requires the certificate to match the
     * host. Any setup exception is wrapped in a RuntimeException, which then escapes from
     * getApiInterface and from whichever request method triggered it.
     */
    public static OkHttpClient getUnsafeOkHttpClient()
    {
        try
        {
            // Create a trust manager that validates certificate chains against the platform's
            // trusted certificates
            final TrustManagerFactory platformTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            platformTrustFactory.init((KeyStore) null);
            // Takes the first trust manager the factory returns and casts it to X509TrustManager.
            final X509TrustManager platformTrust = (X509TrustManager) platformTrustFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {

                        @Override
                        public void checkClientTrusted(
                                @NotNull X509Certificate[] chain,
                                @NotNull String authType)
                                throws CertificateException
                        {
                        }

                        @Override
                        public void checkServerTrusted(
                                @NotNull X509Certificate[] chain,
                                @NotNull String authType)
                                throws CertificateException
                        {
                            // A rejected chain throws CertificateException, which aborts the TLS
                            // handshake and reaches the caller through onFailure.
                            platformTrust.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers()
                        {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Passing null key managers means this client presents no certificate of its own.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());

            // Create an ssl socket factory with our trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory);
            // Accept only a certificate issued for the host name
            builder.hostnameVerifier(OkHostnameVerifier.INSTANCE);

            return builder.build();

        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
