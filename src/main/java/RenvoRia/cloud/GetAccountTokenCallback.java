/*
 * Receives Client.getAccountToken's result: the account token, or an error message.
 */
package RenvoRia.cloud;

public interface GetAccountTokenCallback {
    public void onResponse(String token);
    public void onFailure(String message);
}
