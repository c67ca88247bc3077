/*
 * Receives Client.deleteUser's result: the server's body text, or an error description.
 */
package RenvoRia.cloud;

public interface DeleteUserCallback
{
    public void onResponse(String json);
    public void onFailure(String message);
}
