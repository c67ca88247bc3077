/*
 * Part of the Galsafen device stand-in: the signals the wristband sends, as the SNC and IMU
 * packets of SensorPackets, one of each every PACKET_MS.
 *   SNC   channel meaning (Right hand, as the native library reads it): channel 0 = Tap,
 *         channel 1 = Index, channel 2 = Thumb. A gesture is a burst lasting one packet: three
 *         periods of a 150 Hz sine, amplitude 0.6 on its channel and a little crosstalk on the
 *         other two; a DoubleTap is burst, quiet packet, burst. Each gesture is followed by a
 *         few quiet packets, so queued gestures stay apart. A fingertip press of force F is a
 *         steady offset 0.5 F on every channel. Noise is uniform within +-0.01 from a seeded
 *         Random, so runs repeat.
 *   IMU   the orientation quaternion (w, x, y, z) of a yaw about z then a pitch about y (no
 *         roll), and the acceleration in the wristband's frame: gravity 9.81 plus, while
 *         turning, the centripetal acceleration of a hand 0.3 m from the elbow.
 */
package device;

import java.util.ArrayDeque;
import java.util.Random;

import RenvoRia.GestureType;

public class SignalSource {

    private static final float BURST_AMPLITUDE = 0.6f;
    private static final float CROSSTALK = 0.08f;
    private static final int BURST_PERIOD = 6;              // samples: 150 Hz at 900 Hz
    private static final float NOISE = 0.01f;
    private static final float FORCE_OFFSET = 0.5f;
    private static final int GAP_PACKETS = 5;
    private static final int MOVE_PACKETS = 10;
    private static final float GRAVITY = 9.81f;
    private static final float FOREARM = 0.3f;              // m
    private static final int QUIET = -1;

    private final Random random = new Random(20240611L);
    private final ArrayDeque<Integer> packets = new ArrayDeque<>();   // burst channel or QUIET
    private float force;
    private float yaw, pitch, yawStep, pitchStep;
    private int moveLeft;
    private int sncCounter, imuCounter;

    /** Queues the bursts of one gesture (DoubleTap = burst, quiet, burst); None does nothing. */
    public void gesture(GestureType type) {
        switch (type) {
            case Tap: packets.add(0); break;
            case Index: packets.add(1); break;
            case Thumb: packets.add(2); break;
            case DoubleTap: packets.add(0); packets.add(QUIET); packets.add(0); break;
            default: return;
        }
        for (int i = 0; i < GAP_PACKETS; i++) {
            packets.add(QUIET);
        }
    }

    /** Fingertip force 0..1, held until changed. */
    public void press(float force) {
        this.force = Math.max(0f, Math.min(1f, force));
    }

    /** Turns by yaw and pitch (radians), spread evenly over the next 10 IMU packets. */
    public void move(float yaw, float pitch) {
        yawStep = (yawStep * moveLeft + yaw) / MOVE_PACKETS;
        pitchStep = (pitchStep * moveLeft + pitch) / MOVE_PACKETS;
        moveLeft = MOVE_PACKETS;
    }

    public byte[] nextSnc() {
        Integer burst = packets.poll();
        int channel = burst == null ? QUIET : burst;
        float[] values = new float[SensorPackets.CHANNELS * SensorPackets.SAMPLES];
        for (int c = 0; c < SensorPackets.CHANNELS; c++) {
            float amplitude = channel == QUIET ? 0f : c == channel ? BURST_AMPLITUDE : CROSSTALK;
            for (int s = 0; s < SensorPackets.SAMPLES; s++) {
                double phase = 2 * Math.PI * s / BURST_PERIOD + Math.PI / 6;
                values[c * SensorPackets.SAMPLES + s] = (random.nextFloat() * 2 - 1) * NOISE
                        + FORCE_OFFSET * force + amplitude * (float) Math.sin(phase);
            }
        }
        return SensorPackets.snc(sncCounter++, values);
    }

    public byte[] nextImu() {
        float centripetal = 0f;
        if (moveLeft > 0) {
            yaw += yawStep;
            pitch += pitchStep;
            moveLeft--;
            double rate = Math.hypot(yawStep, pitchStep) * 1000 / SensorPackets.PACKET_MS;
            centripetal = (float) (rate * rate * FOREARM);
        }
        double cy = Math.cos(yaw / 2), sy = Math.sin(yaw / 2);
        double cp = Math.cos(pitch / 2), sp = Math.sin(pitch / 2);
        // q = yaw about z, then pitch about y
        float[] quaternion = {(float) (cy * cp), (float) (-sy * sp), (float) (cy * sp), (float) (sy * cp)};
        // gravity seen in the wristband's frame, plus the pull towards the elbow while turning
        float[] acceleration = {(float) (-Math.sin(pitch) * GRAVITY) - centripetal, 0f,
                (float) (Math.cos(pitch) * GRAVITY)};
        return SensorPackets.imu(imuCounter++, quaternion, acceleration);
    }
}
