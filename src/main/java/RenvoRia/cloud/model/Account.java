package RenvoRia.cloud.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An account of the cloud: the e-mail is its id. The server answers a sign-in with the token.
 */
@Keep
public class Account
{
    /**
     * The e-mail is sent to the server under the name id.
     */
    @SerializedName("id")
    public String email;
    @SerializedName("password")
    public String password;
    @SerializedName("token")
    public String token;

    public Account(String email, String password, String token)
    {
        this.email = email;
        this.password = password;
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    @Override
    public String toString()
    {
        // The password is left out of this text; only the id and the token are shown.
        return "{\"id\":\"" + email + "\",\"token\":\"" + token + "\"}";
    }
}
