package RenvoRia.cloud;

public interface CreateAccountCallback {
    public void onResponse(String json);
    public void onFailure(String message);
}
