package dranozo.sdk.streamconnection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One stream frame. Ints are 4 bytes big-endian and read back unsigned; strings and byte arrays
 * carry a 4-byte length first. Reading past the end throws.
 */
public class GCMessage {
    private ByteBuffer buffer;

    /** Starts an empty message to write; it grows past the capacity when needed. */
    public GCMessage(int capacity) {
        buffer = ByteBuffer.allocate(Math.max(capacity, 16));
    }

    /** Wraps a received payload (the frame without its length) to read. */
    public GCMessage(byte[] payload) {
        buffer = ByteBuffer.wrap(payload);
    }

    private void ensure(int more) {
        if (buffer.remaining() < more) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more));
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    public void writeInt(long value) {
        ensure(4);
        buffer.putInt((int) value);
    }

    public void writeString(String value) {
        writeBytes((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(byte[] value) {
        writeInt(value.length);
        ensure(value.length);
        buffer.put(value);
    }

    public long readInt() {
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public String readString() {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public byte[] readBytes() {
        byte[] value = new byte[(int) readInt()];
        buffer.get(value);
        return value;
    }

    /** The frame's size: the payload written so far and its 4-byte length. */
    public int size() {
        return buffer.position() + 4;
    }

    /** The whole frame: a 4-byte big-endian length that counts itself, then the payload. */
    public byte[] getData() {
        ByteBuffer frame = ByteBuffer.allocate(size());
        frame.putInt(size());
        frame.put(buffer.array(), 0, buffer.position());
        return frame.array();
    }
}
