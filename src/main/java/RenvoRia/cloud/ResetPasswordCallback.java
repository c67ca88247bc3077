/*
 * Receives Client.resetPassword's result: the body's text, or an error message.
 */
package RenvoRia.cloud;

public interface ResetPasswordCallback
{
    public void onResponse(String accountJson);
    public void onFailure(String message);
}
