/*
 * Declares the Retrofit endpoints that Client calls. Each relative path is resolved against the
 * base URL, which must end in a slash for the paths to be appended. Account bodies go to signup,
 * signin and reset_password. The user endpoints take the token as the Authorization header. Each
 * Call's type parameter is the type the response body is converted into.
 */
package RenvoRia.cloud;

import RenvoRia.cloud.model.Account;
import RenvoRia.cloud.model.Calibration;
import RenvoRia.cloud.model.User;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface WldServerApi
{
    /**
     * Default base URL, used when the cloud.url system property is unset.
     */
    public static final String URL_BASE = "https://server.example/wld-api/";
    /**
     * the Call<> argument corresponds to the return type from the Server
     */

    @Headers("Content-Type: application/json")
    @POST("signup")
    Call<Account> createAccount(@Body Account account);

    @Headers("Content-Type: application/json")
    @POST("signin")
    Call<Account> getAccountToken(@Body Account account);

    @Headers("Content-Type: application/json")
    @POST("reset_password")
    Call<Account> resetPassword(@Body Account account);

    @GET("users")
    Call<List<User>> downloadUsers(@Header("Authorization") String token);

    @Headers("Content-Type: application/json")
    @POST("user/save")
    Call<Calibration> uploadUser(@Header("Authorization") String token, @Body User user);

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "user/delete", hasBody = true)
    Call<String> deleteUser(@Header("Authorization") String token,  @Body RequestBody requestBody);
}
