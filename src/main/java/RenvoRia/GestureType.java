/*
 * Ordinals travel both ways with Galsafen, so the order of the values must not change.
 */
package RenvoRia;

public enum GestureType {
    None, Thumb, Index, Tap, DoubleTap;
}
