package RenvoRia;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Adds nothing of its own and only groups BleManagerCallbacks under the SDK's own name.
 */
public interface BleGalsafenManagerCallbacks extends BleManagerCallbacks {

}
