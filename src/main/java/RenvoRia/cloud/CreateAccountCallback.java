/*
 * Receives Client.createAccount's result: a response description, or an error message.
 */
package RenvoRia.cloud;

public interface CreateAccountCallback {
    public void onResponse(String response);
    public void onFailure(String message);
}
