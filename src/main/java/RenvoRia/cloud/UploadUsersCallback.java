package RenvoRia.cloud;

public interface UploadUsersCallback
{

    public void onResponse(String responseJson);
    public void onFailure(String message);
}
