package RenvoRia;

import k.a.a.a.a0;

/**
 * Adds nothing of its own and only groups a0 under the SDK's own name.
 */
public interface BleGalsafenManagerCallbacks extends a0 {

}
