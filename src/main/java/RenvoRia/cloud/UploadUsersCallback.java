/*
 * Receives each per-user upload result from Client.saveUsersInCloud, called once per user.
 */
package RenvoRia.cloud;

public interface UploadUsersCallback
{

    public void onResponse(String response);
    public void onFailure(String message);
}
