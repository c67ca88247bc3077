/*
 * Listener that receives a status code together with its data as a string.
 */
package RenvoRia;

public interface GalsafenUnityDelegate {
    void onGalsafenDataReady(int status, String data);
}
