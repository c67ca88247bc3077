/*
 * Holds the scan report delay and the connection retry count and delay.
 */
package RenvoRia;

public class Constants {

    public static final int SCAN_REPORT_DELAY = 1000;
    public static final int NUMBER_OF_CONNECT_RETRY = 25;
    public static final int CONNECT_RETRY_DELAY = 100;
}
