/*
 * Part of the Galsafen device stand-in: the layout of its SNC and IMU notifications, which the
 * native library stand-in (stubs/native/GalsafenAndroid.c) reads.
 *   SNC: [counter] then 3 channels x 18 samples, channel by channel, int16 little-endian,
 *        a sample being value * 32767 for a value in -1..1 (109 bytes).
 *   IMU: [counter] then the orientation quaternion w, x, y, z and the acceleration x, y, z in
 *        m/s^2, float32 little-endian (29 bytes).
 * The device sends one SNC and one IMU packet every PACKET_MS; the SNC sample rate is
 * SAMPLES / PACKET_MS.
 */
package device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SensorPackets {

    public static final int CHANNELS = 3;
    public static final int SAMPLES = 18;
    public static final int PACKET_MS = 20;
    public static final int SNC_SIZE = 1 + CHANNELS * SAMPLES * 2;
    public static final int IMU_SIZE = 1 + 7 * 4;

    private SensorPackets() {
    }

    /** values[channel * SAMPLES + sample], each in -1..1. */
    public static byte[] snc(int counter, float[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(SNC_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) counter);
        for (int i = 0; i < CHANNELS * SAMPLES; i++) {
            buffer.putShort((short) Math.round(Math.max(-1f, Math.min(1f, values[i])) * 32767));
        }
        return buffer.array();
    }

    public static byte[] imu(int counter, float[] quaternion, float[] acceleration) {
        ByteBuffer buffer = ByteBuffer.allocate(IMU_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) counter);
        for (float q : quaternion) buffer.putFloat(q);
        for (float a : acceleration) buffer.putFloat(a);
        return buffer.array();
    }
}
