/*
 * Receives Client.downloadUsers's result: the parsed users, or a failure message.
 */
package RenvoRia.cloud;

import RenvoRia.cloud.model.User;

import java.util.List;

public interface GetUsersCallback
{
    public void onResponse(List<User> users);
    public void onFailure(String message);
}
