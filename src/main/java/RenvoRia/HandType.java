/*
 * setHand sends the ordinal, so Left is 0 and Right is 1.
 */
package RenvoRia;

public enum  HandType {
    Left, Right;
}
