package RenvoRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.SignalSource;

/**
 * The signal side of the SDK: packets from the device stand-in go in where the BLE manager hands
 * them over (handleSNC / handleIMU), and come out of the native library through Galsafen's and
 * Calibration's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class GalsafenSignalsTest {

    Galsafen galsafen;
    Calibration calibration;
    SignalSource band = new SignalSource();
    List<GestureType> gestures = new ArrayList<>();
    List<Calibration.Quality> samples = new ArrayList<>();

    @Before
    public void connect() {
        // Never connected. Packets are fed straight into handleSNC and handleIMU, so no link is
        // needed.
        galsafen = new Galsafen(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
        calibration = galsafen.getCalibration();
    }

    void stream(int packets) {
        // One step is one SNC packet followed by one IMU packet. Timestamps advance 20 per packet,
        // as the first test checks.
        for (int i = 0; i < packets; i++) {
            galsafen.handleSNC(band.nextSnc());
            galsafen.handleIMU(band.nextImu());
        }
    }

    void perform(GestureType... types) {
        for (GestureType type : types) band.gesture(type);
        // Eight packet pairs per gesture, about 160 ms of signal at 20 per packet.
        stream(8 * types.length);
    }

    void record() {
        calibration.setOnCalibrationReady((gesture, window, quality, width, force, normForce) -> {
            assertEquals(918, window.length);
            samples.add(quality);
        });
    }

    @Test
    public void sncStreamCarriesThreeChannels() {
        List<float[]> packets = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        galsafen.setOnSncReady((ts, data) -> { packets.add(data); times.add(ts); });
        band.gesture(GestureType.Index);
        stream(2);

        // Timestamps start at 20 and step by 20 per packet.
        assertEquals(Arrays.asList(20L, 40L), times);
        float[] burst = packets.get(0);
        // 54 values make three channels of 18, laid out one after another: [0,18), [18,36) and
        // [36,54). Index drives the middle channel, and the third is almost silent by the next
        // packet.
        assertEquals(54, burst.length);
        assertTrue(peak(Arrays.copyOfRange(burst, 18, 36)) > 0.5f);
        assertTrue(peak(Arrays.copyOfRange(burst, 0, 18)) < 0.15f);
        assertTrue(peak(Arrays.copyOfRange(packets.get(1), 36, 54)) < 0.02f);
    }

    @Test
    public void gesturesAreRecognisedWithProbabilities() {
        List<float[]> probabilities = new ArrayList<>();
        galsafen.setOnGestureReady(gestures::add);
        galsafen.setOnTensorFlowDataReady(probabilities::add);
        perform(GestureType.Tap, GestureType.Index, GestureType.Thumb, GestureType.DoubleTap);

        assertEquals(Arrays.asList(GestureType.Tap, GestureType.Index, GestureType.Thumb, GestureType.DoubleTap), gestures);
        for (int i = 0; i < gestures.size(); i++) {
            float[] p = probabilities.get(i);
            // Five probabilities that sum to 1, in GestureType declaration order. The argmax must
            // equal the gesture's ordinal.
            assertEquals(1f, p[0] + p[1] + p[2] + p[3] + p[4], 1e-4f);
            assertEquals(gestures.get(i).ordinal(), argmax(p));
        }
    }

    @Test
    public void pressureFollowsTheForceAndItsCalibration() {
        List<Float> levels = new ArrayList<>();
        galsafen.setOnFingertipPressureReady(levels::add);
        band.press(0.8f);
        stream(3);
        // The third reading at press 0.8 under the default mapping: 2.5 × 0.4 − 0.3 = 0.7, within
        // 0.02.
        assertEquals(2.5f * 0.4f - 0.3f, levels.get(2), 0.02f);

        // Min is taken at press 0 and Max at press 0.6. The new calibration applies only after
        // returning to None and calling updateProportionalCalibration.
        calibration.setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.Min);
        band.press(0f);
        stream(10);
        calibration.setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.Max);
        band.press(0.6f);
        stream(10);
        calibration.setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode.None);
        calibration.updateProportionalCalibration();
        band.press(0.3f);
        stream(1);

        // read back as the library's (low, scaling)
        assertEquals(0f, calibration.getScale(), 0.03f);
        // 1 / 0.3 ≈ 3.33, within 0.1.
        assertEquals(1 / 0.3f, calibration.getBias(), 0.1f);
        // Press 0.3 lies halfway between the calibrated 0 and 0.6, so the level is 0.5.
        assertEquals(0.5f, levels.get(levels.size() - 1), 0.03f);
    }

    @Test
    public void imuGivesQuaternionAccelerationAndAirMouse() {
        List<float[]> quaternions = new ArrayList<>();
        List<Float> accelerations = new ArrayList<>();
        float[] moved = new float[2];
        galsafen.setOnImuQuaternionReady((ts, q) -> quaternions.add(q));
        galsafen.setOnImuAccNormReady((ts, norm) -> accelerations.add(norm[0]));
        galsafen.setOnAirMousePositionChanged(d -> { moved[0] += d[0]; moved[1] += d[1]; });
        // Displacement is angle / π times the screen side. 0.5 rad on 1000 gives ≈ 159.2, and −0.2
        // rad on 500 gives ≈ −31.8.
        galsafen.setAirMouseScreenSize(1000, 500);
        // One still pair first. With the 12 moving pairs, there are 13 quaternions, and index 12
        // is the last.
        stream(1);
        band.move(0.5f, -0.2f);
        stream(12);

        float[] q = quaternions.get(12);
        assertEquals(Galsafen.getQuaternionSize(), q.length);
        // The scalar part, built from the half angles: cos(0.25) × cos(−0.1) ≈ 0.9689 × 0.9950 ≈
        // 0.9641.
        assertEquals(Math.cos(0.25) * Math.cos(-0.1), q[0], 1e-4);
        // The first moving packet reads above gravity. By the last packet the band is still and
        // reads 9.81.
        assertTrue(accelerations.get(1) > 9.9f);
        assertEquals(9.81f, accelerations.get(12), 1e-3f);
        assertArrayEquals(new float[]{0.5f / (float) Math.PI * 1000, -0.2f / (float) Math.PI * 500}, moved, 0.05f);
    }

    @Test
    public void calibrationRecordsScoresAndTakesOverFromTheDefault() {
        record();
        calibration.calibrateGesture(GestureType.Index);
        galsafen.setOnGestureReady(gestures::add);
        perform(GestureType.Index, GestureType.Index, GestureType.Index, GestureType.Index);
        assertEquals(Arrays.asList(Calibration.Quality.Good, Calibration.Quality.Good,
                Calibration.Quality.Good, Calibration.Quality.Good), samples);
        assertEquals(4, calibration.getProgress());
        // While a gesture is being recorded, nothing reaches the gesture listener.
        assertTrue(gestures.isEmpty());

        // Drops one recording: progress goes from 4 to 3.
        calibration.deleteLastGesture();
        assertEquals(3, calibration.getProgress());
        float score = calibration.updateCalibration(GestureType.Index);
        assertTrue("score " + score, score > 0.9f && score <= 1f);

        // Recorded on the right wrist, the Index centroid still names channel 1 after the hand
        // changes, where the default classifier reads Thumb.
        calibration.calibrateGesture(GestureType.None);
        calibration.setHand(HandType.Left);
        perform(GestureType.Index);
        calibration.setIsCalibrationReady(true);
        perform(GestureType.Index);
        assertEquals(Arrays.asList(GestureType.Thumb, GestureType.Index), gestures);
    }

    @Test
    public void wrongGestureIsBadAndSilenceIsNoWindow() {
        record();
        calibration.calibrateGesture(GestureType.Tap);
        // A Thumb while Tap is being recorded scores Bad. The 100 quiet pairs that follow yield
        // one NoWindow sample.
        perform(GestureType.Thumb);
        stream(100);

        assertEquals(Arrays.asList(Calibration.Quality.Bad, Calibration.Quality.NoWindow), samples);
        // With no Good sample, the score is exactly 0.
        assertEquals(0f, calibration.updateCalibration(GestureType.Tap), 0f);
    }

    @Test
    public void calibrationOutputTurnedOffSendsNothing() {
        record();
        calibration.calibrateGesture(GestureType.Tap);
        perform(GestureType.Tap);
        // The app detaches with null, which keeps the old listener in Calibration.
        calibration.setOnCalibrationReady(null);
        perform(GestureType.Tap);

        assertEquals(1, samples.size());
        // Progress stays at 1: the second Tap was not recorded.
        assertEquals(1, calibration.getProgress());
    }

    @Test
    public void licenceKeysAreRefusedAndGateNothing() {
        // The key is refused: no feature reports a licence. DoubleTap is still recognised without
        // one.
        galsafen.setLicense(Feature.DoubleTap, "0123-4567-89AB");
        for (Feature feature : Feature.values()) {
            assertFalse(feature.name(), galsafen.hasLicense(feature));
        }
        galsafen.setOnGestureReady(gestures::add);
        perform(GestureType.DoubleTap);
        assertEquals(Arrays.asList(GestureType.DoubleTap), gestures);
    }

    /**
     * Largest absolute value. Returns 0 for an empty array.
     */
    static float peak(float[] values) {
        float peak = 0;
        for (float v : values) peak = Math.max(peak, Math.abs(v));
        return peak;
    }

    /**
     * The first index wins ties. Returns 0 for an empty array.
     */
    static int argmax(float[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        return best;
    }
}
