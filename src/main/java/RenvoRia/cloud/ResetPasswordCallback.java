package RenvoRia.cloud;

public interface ResetPasswordCallback
{
    public void onResponse(String s);
    public void onFailure(String message);
}
