/*
 * Lists three feature kinds: raw data, TensorFlow data and double tap.
 */
package RenvoRia;

public enum  Feature {
    RawData,TensorFlowData,
    DoubleTap
}
