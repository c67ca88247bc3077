/*
 * Galsafen receives the ordinal of this mode through setFingertipPressureCalibrationMode.
 */
package RenvoRia;

public enum FingertipPressureCalibrationMode {
    None, Min, Max;
}
