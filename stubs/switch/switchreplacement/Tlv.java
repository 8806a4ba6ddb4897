// Part of the replacement for the operator's switch: the TLV field codec of its provisioning, balance, contact, SMS, top-up and signup packets.
package switchreplacement;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type-length-value packets: {@code 1, TYPE, lenHi, lenLo} then fields {@code 1, TAG, lenHi, lenLo, value};
 * the length counts the bytes after the 4-byte packet header, anything beyond it is padding.
 */
final class Tlv {
    final int type;
    final Map<Integer, List<byte[]>> fields = new LinkedHashMap<>();

    private Tlv(int type) {
        this.type = type;
    }

    /** Parses a packet; null when it is not a TLV packet. */
    static Tlv parse(byte[] b) {
        if (b.length < 4 || b[0] != 1) {
            return null;
        }
        Tlv t = new Tlv(b[1] & 255);
        int end = Math.min(b.length, 4 + (((b[2] & 255) << 8) | (b[3] & 255)));
        int i = 4;
        while (i + 4 <= end) {
            int tag = b[i + 1] & 255;
            int n = ((b[i + 2] & 255) << 8) | (b[i + 3] & 255);
            if (i + 4 + n > end) {
                break;
            }
            byte[] value = new byte[n];
            System.arraycopy(b, i + 4, value, 0, n);
            t.fields.computeIfAbsent(tag, k -> new ArrayList<>()).add(value);
            i += 4 + n;
        }
        return t;
    }

    /** The first value under {@code tag} as UTF-8 text, or "" when absent. */
    String text(int tag) {
        List<byte[]> v = fields.get(tag);
        return v == null ? "" : new String(v.get(0), StandardCharsets.UTF_8);
    }

    /** Builds one packet of a type. */
    static final class Builder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Builder(int type) {
            out.write(1);
            out.write(type);
            out.write(0);
            out.write(0);
        }

        Builder add(int tag, String value) {
            return add(tag, value.getBytes(StandardCharsets.UTF_8));
        }

        Builder add(int tag, byte[] value) {
            out.write(1);
            out.write(tag);
            out.write((value.length >> 8) & 255);
            out.write(value.length & 255);
            out.write(value, 0, value.length);
            return this;
        }

        byte[] build() {
            byte[] b = out.toByteArray();
            b[2] = (byte) (((b.length - 4) >> 8) & 255);
            b[3] = (byte) ((b.length - 4) & 255);
            return b;
        }
    }
}
