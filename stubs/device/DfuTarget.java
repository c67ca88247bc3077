/*
 * Stand-in for the Galsafen wristband's bootloader side of Nordic's Secure DFU (nRF5 SDK 17): the
 * DFU service (0xFE59) with its control point (write, notify) and packet (write without
 * response) characteristics, and what the bootloader does with them:
 *   select       [0x06, type] -> [0x60, 0x06, 0x01, max size, offset, CRC-32] (little endian)
 *   create       [0x01, type, size] a command object (init packet, at most COMMAND_MAX bytes)
 *                or a data object (at most DATA_MAX bytes, only after a valid init packet)
 *   packets      the bytes of the current object; with packet receipts on ([0x02, n]) every n
 *                packets are answered with the offset and CRC
 *   checksum     [0x03] -> offset and CRC-32 of all the bytes of the current stream
 *   execute      [0x04] a complete object: the init packet is checked (an unsigned nrfutil
 *                init command: application, hw_version 52, sd_req holding S140 7.2.0 (0x0100),
 *                fw_version not lower than the running one, app_size and a SHA-256 hash);
 *                after the last data object the image is checked against app_size and the hash
 * A failure is answered [0x60, op, result] or, for the init packet, [0x60, op, 0x0B, ext]. The
 * bootloader's first link starts a fresh update. The version is fw_version, one byte for each of
 * "a.b.c.d". GalsafenDevice runs it behind its bootloader ("DfuTarg").
 */
package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.zip.CRC32;

public class DfuTarget {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL_POINT_UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID PACKET_UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    public static final int COMMAND_MAX = 256, DATA_MAX = 4096, HW_VERSION = 52, SD_ID = 0x0100;

    static final int CREATE = 1, SET_PRN = 2, CHECKSUM = 3, EXECUTE = 4, SELECT = 6, RESPONSE = 0x60;
    static final int SUCCESS = 1, NOT_SUPPORTED = 2, INVALID_PARAMETER = 3, INSUFFICIENT_RESOURCES = 4,
            UNSUPPORTED_TYPE = 7, NOT_PERMITTED = 8, EXT_ERROR = 0x0B;
    static final int INIT_INVALID = 4, FW_VERSION_FAILURE = 5, HW_VERSION_FAILURE = 6, SD_VERSION_FAILURE = 7,
            WRONG_HASH_TYPE = 9, VERIFICATION_FAILED = 0x0C, INSUFFICIENT_SPACE = 0x0D;
    static final int BANK_SIZE = 64 * 1024;

    final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    final BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);

    private final LongSupplier running;   // the version of the firmware on the device
    private int type;                     // the object selected or created: 1 command, 2 data
    private ByteArrayOutputStream command = new ByteArrayOutputStream();
    private int commandSize;
    private ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int objectEnd;                // the end of the current data object in the image
    private int prn, packets;
    private long version, appSize;        // from the executed init packet
    private byte[] hash;
    private boolean initValid, completed, dropNow;
    private int dropAfter = -1;

    DfuTarget(LongSupplier running) {
        this.running = running;
        controlPoint.addDescriptor(new BluetoothGattDescriptor(GalsafenDevice.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(packet);
    }

    /** The bootloader drops its link once it has taken this many bytes of the next image. */
    public void dropAfter(int bytes) { dropAfter = bytes; }

    /** The bytes of the image taken so far. */
    public int received() { return image.size(); }

    /** A new link: the update starts again. */
    void reset() {
        type = 0;
        command = new ByteArrayOutputStream();
        commandSize = 0;
        image = new ByteArrayOutputStream();
        objectEnd = 0;
        prn = packets = 0;
        initValid = completed = dropNow = false;
    }

    boolean completed() { return completed; }
    long version() { return version; }

    boolean dropNow() {
        boolean drop = dropNow;
        dropNow = false;
        return drop;
    }

    /** A write on the control point; returns the notification that answers it. */
    byte[] controlPoint(byte[] request) {
        if (request == null || request.length == 0) return null;
        int op = request[0] & 0xff;
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        switch (op) {
            case SET_PRN:
                if (request.length < 3) return reply(op, INVALID_PARAMETER);
                prn = in.getShort(1) & 0xffff;
                packets = 0;
                return reply(op, SUCCESS);
            case SELECT:
                if (request.length < 2) return reply(op, INVALID_PARAMETER);
                if (request[1] == 1) {
                    type = 1;
                    return reply(op, SUCCESS, COMMAND_MAX, command.size(), crc(command.toByteArray()));
                } else if (request[1] == 2) {
                    type = 2;
                    return reply(op, SUCCESS, DATA_MAX, image.size(), crc(image.toByteArray()));
                }
                return reply(op, UNSUPPORTED_TYPE);
            case CREATE: {
                if (request.length < 6) return reply(op, INVALID_PARAMETER);
                int size = in.getInt(2);
                if (request[1] == 1) {
                    if (size > COMMAND_MAX) return reply(op, INSUFFICIENT_RESOURCES);
                    type = 1;
                    command = new ByteArrayOutputStream();
                    commandSize = size;
                    initValid = false;
                    return reply(op, SUCCESS);
                } else if (request[1] == 2) {
                    if (!initValid) return reply(op, NOT_PERMITTED);
                    if (size > DATA_MAX || size == 0) return reply(op, INSUFFICIENT_RESOURCES);
                    if (image.size() != objectEnd) return reply(op, NOT_PERMITTED);   // the last object is not executed
                    type = 2;
                    objectEnd = image.size() + size;
                    return reply(op, SUCCESS);
                }
                return reply(op, UNSUPPORTED_TYPE);
            }
            case CHECKSUM:
                return checksum();
            case EXECUTE:
                if (type == 1) {
                    if (command.size() != commandSize || commandSize == 0) return reply(op, NOT_PERMITTED);
                    int error = validateInit(command.toByteArray());
                    if (error != 0) return new byte[]{RESPONSE, EXECUTE, EXT_ERROR, (byte) error};
                    initValid = true;
                    return reply(op, SUCCESS);
                } else if (type == 2) {
                    if (image.size() != objectEnd) return reply(op, NOT_PERMITTED);
                    if (image.size() >= appSize) {
                        if (!validateImage()) return new byte[]{RESPONSE, EXECUTE, EXT_ERROR, VERIFICATION_FAILED};
                        completed = true;
                    }
                    return reply(op, SUCCESS);
                }
                return reply(op, NOT_PERMITTED);
            default:
                // Op codes other than these get NOT_SUPPORTED in this stub. The SDK 17 bootloader
                // also answers others, such as ping (0x09), protocol version (0x00) and abort
                // (0x0C).
                return reply(op, NOT_SUPPORTED);
        }
    }

    /** A write on the packet characteristic; returns a packet receipt when one is due. */
    byte[] packet(byte[] data) {
        if (data == null) return null;
        if (type == 1) {
            command.write(data, 0, Math.min(data.length, commandSize - command.size()));
        } else if (type == 2) {
            image.write(data, 0, Math.min(data.length, objectEnd - image.size()));
            if (dropAfter >= 0 && image.size() >= dropAfter) {
                dropAfter = -1;
                dropNow = true;
                return null;
            }
        } else {
            return null;
        }
        if (prn > 0 && ++packets >= prn) {
            packets = 0;
            return checksum();
        }
        return null;
    }

    private byte[] checksum() {
        byte[] bytes = type == 1 ? command.toByteArray() : image.toByteArray();
        return reply(CHECKSUM, SUCCESS, bytes.length, crc(bytes));
    }

    /** Checks an unsigned init packet as the SDK's bootloader does; 0 when it is valid. */
    private int validateInit(byte[] packet) {
        try {
            Map<Integer, List<Object>> top = fields(packet);
            if (!top.containsKey(1)) return INIT_INVALID;   // a signed command: this one has no key
            Map<Integer, List<Object>> cmd = fields((byte[]) top.get(1).get(0));
            if (number(cmd, 1, -1) != 1 || !cmd.containsKey(2)) return INIT_INVALID;   // op code INIT
            Map<Integer, List<Object>> init = fields((byte[]) cmd.get(2).get(0));
            if (number(init, 4, 0) != 0) return INIT_INVALID;   // only an application
            if (number(init, 2, -1) != HW_VERSION) return HW_VERSION_FAILURE;
            if (!sdReq(init).contains((long) SD_ID)) return SD_VERSION_FAILURE;
            long fw = number(init, 1, -1);
            if (fw < running.getAsLong()) return FW_VERSION_FAILURE;
            long size = number(init, 7, 0);
            if (size <= 0 || size % 4 != 0) return INIT_INVALID;
            if (size > BANK_SIZE) return INSUFFICIENT_SPACE;
            if (!init.containsKey(8)) return INIT_INVALID;
            Map<Integer, List<Object>> h = fields((byte[]) init.get(8).get(0));
            byte[] digest = h.containsKey(2) ? (byte[]) h.get(2).get(0) : null;
            if (number(h, 1, -1) != 3 || digest == null || digest.length != 32) return WRONG_HASH_TYPE;   // SHA-256
            version = fw;
            appSize = size;
            hash = digest;
            return 0;
        } catch (RuntimeException e) {
            return INIT_INVALID;
        }
    }

    private boolean validateImage() {
        byte[] bytes = image.toByteArray();
        try {
            return bytes.length == appSize
                    && Arrays.equals(MessageDigest.getInstance("SHA-256").digest(bytes), hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Long> sdReq(Map<Integer, List<Object>> init) {
        List<Long> ids = new ArrayList<>();
        for (Object value : init.getOrDefault(3, new ArrayList<>())) {
            if (value instanceof Long) {
                ids.add((Long) value);
            } else {   // packed
                ByteBuffer in = ByteBuffer.wrap((byte[]) value);
                while (in.hasRemaining()) ids.add(varint(in));
            }
        }
        return ids;
    }

    private static long number(Map<Integer, List<Object>> message, int field, long absent) {
        List<Object> values = message.get(field);
        return values == null ? absent : (Long) values.get(0);
    }

    /** A protobuf message's fields: numbers (varints) and byte strings, by field number. */
    static Map<Integer, List<Object>> fields(byte[] message) {
        Map<Integer, List<Object>> fields = new HashMap<>();
        ByteBuffer in = ByteBuffer.wrap(message);
        while (in.hasRemaining()) {
            long key = varint(in);
            Object value;
            switch ((int) (key & 7)) {
                case 0:
                    value = varint(in);
                    break;
                case 2:
                    byte[] bytes = new byte[(int) varint(in)];
                    in.get(bytes);
                    value = bytes;
                    break;
                default:
                    throw new IllegalArgumentException("wire type " + (key & 7));
            }
            fields.computeIfAbsent((int) (key >> 3), k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    static long varint(ByteBuffer in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    /** [0x60, op, result, then each value as 4 bytes little endian]. */
    private static byte[] reply(int op, int result, long... values) {
        ByteBuffer out = ByteBuffer.allocate(3 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) RESPONSE).put((byte) op).put((byte) result);
        for (long value : values) out.putInt((int) value);
        return out.array();
    }
}
