/*
 * Galsafen identifies callbacks by these ordinals, so the order of the values matters.
 */
package RenvoRia;

public enum FunctionType {
    OnSNCReady,
    OnImuAccNormDataReady,
    OnImuQuaternionDataReady,
    OnGestureReady,
    OnProportionalReady,
    OnCalibrationReady,
    OnAirMousePositionChanged,
    OnTensorFlowDataReady;
}
