/*
 * A byte buffer whose valid bytes are arr[offset, offset + length). Appends write after the last
 * valid byte and grow the array through ensureCapacity. The copy constructor and copy instead move
 * another buffer's valid bytes to index 0 and leave offset at 0.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growable byte buffer. The valid bytes are arr[offset .. offset + length).
 */
public final class ByteArray {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray(int capacity) {
        this.arr = new byte[capacity];
    }

    public ByteArray(String s) {
        this.arr = s.getBytes(UTF8);
        this.length = this.arr.length;
    }

    public ByteArray(ByteArray other) {
        // Only other's valid bytes are copied, to index 0, so the new buffer's offset is 0
        // whatever other.offset was.
        this.arr = new byte[Math.max(other.arr.length, other.length)];
        System.arraycopy(other.arr, other.offset, this.arr, 0, other.length);
        this.length = other.length;
    }

    public void reset() {
        this.length = 0;
        this.offset = 0;
    }

    public ByteArray appendByte(int b) {
        ensureCapacity(1);
        this.arr[this.offset + this.length] = (byte) b;
        this.length++;
        return this;
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, other.offset, other.length);
    }

    public ByteArray append(byte[] b, int off, int len) {
        ensureCapacity(len);
        System.arraycopy(b, off, this.arr, this.offset + this.length, len);
        this.length += len;
        return this;
    }

    public void copy(ByteArray other) {
        // A replacement array is exactly other.length long, with no spare room; otherwise the
        // bytes overwrite this array from index 0.
        if (this.arr.length < other.length) {
            byte[] bigger = new byte[other.length];
            System.arraycopy(other.arr, other.offset, bigger, 0, other.length);
            this.arr = bigger;
        } else {
            System.arraycopy(other.arr, other.offset, this.arr, 0, other.length);
        }
        this.offset = 0;
        this.length = other.length;
    }

    @Override
    public String toString() {
        return new String(this.arr, this.offset, this.length, UTF8);
    }

    private void ensureCapacity(int extra) {
        // Offset counts too, since appends write at offset + length. Example: a 10-byte array
        // holding 6 bytes at offset 0, asked for 5 more, needs 11 and grows to max(11, 20) = 20.
        int needed = this.offset + this.length + extra;
        if (needed > this.arr.length) {
            this.arr = Arrays.copyOf(this.arr, Math.max(needed, this.arr.length * 2));
        }
    }
}
