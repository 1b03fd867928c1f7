/*
 * Holds one message as a map of named fields and converts it to and from a binary form. Each field
 * is a type byte, a one-byte name length, a four-byte big-endian value length, the name and then
 * the value; maps and lists nest the same layout inside the value. parseMap decodes a received
 * body into fields, and serialize encodes fields through encodeMap and encodeField and puts the
 * body length in front for sending.
 */
package app.ixvevik;

import android.util.Log;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HtspMessage implements Serializable {
    /**
     * Keys are field names; parsed values are Long, String, byte[], Boolean, UUID, maps or lists,
     * and put stores whatever object it is given.
     */
    public final HashMap fields = new HashMap();

    public static LinkedHashMap parseMap(ByteBuffer byteBuffer) {
        LinkedHashMap result = new LinkedHashMap();

        // A field header takes six bytes, so five or fewer trailing bytes are ignored.
        while(byteBuffer.remaining() > 5) {
            byte t = byteBuffer.get();
            byte nl = byteBuffer.get();
            byte[] ll = new byte[4];
            byteBuffer.get(ll);
            int length = bytesToInt(ll);
            String name;

            // Fields without a name, such as list elements, get a random unique key so they don't
            // overwrite each other; the LinkedHashMap keeps their order.
            if(nl == 0) {
                name = UUID.randomUUID().toString();
            } else {
                byte[] nb = new byte[nl];
                byteBuffer.get(nb);
                name = new String(nb);
            }

            // Rejects a declared length that runs past the buffer before any value bytes are read.
            if(length < 0 || length > byteBuffer.remaining()) {
                throw new BufferUnderflowException();
            }

            byte[] vb = new byte[length];
            byteBuffer.get(vb);

            Object value = vb;

            switch(t) {
                case 0x01: // map
                    value = parseMap(ByteBuffer.wrap(vb));
                    break;
                case 0x02: { // S64
                    long n = 0;

                    // Little-endian and of any length: bytes 2C 01 give 0x012C = 300. Values
                    // shorter than 8 bytes are not sign-extended, which matches encodeField
                    // writing all 8 bytes for negatives.
                    for(int x = length - 1; x >= 0; --x) {
                        n = (n << 8) | (vb[x] & 0xFF);
                    }

                    value = n;
                    break;
                }
                case 0x03: // string
                    value = new String(vb);
                    break;
                case 0x04: // bytes
                    break;
                case 0x05: // list
                    // A list is encoded as a nested map of unnamed fields; only the values are
                    // kept, in their order.
                    value = new ArrayList(parseMap(ByteBuffer.wrap(vb)).values());
                    break;
                case 0x07: // bool
                    // True only when the first byte is exactly 1; an empty value is false.
                    value = length > 0 && vb[0] == 1;
                    break;
                case 0x08: { // UUID
                    ByteBuffer ub = ByteBuffer.wrap(vb);
                    // Sixteen bytes read as two big-endian longs, most significant first.
                    value = new UUID(ub.getLong(), ub.getLong());
                    break;
                }
                default:
                    // Unknown types are logged and the field is dropped; its bytes were already
                    // consumed, so parsing goes on with the next field.
                    Log.w("wi.e", String.format("Unhandled type %d", t));
                    value = null;
            }

            if(value != null) {
                result.put(name, value);
            }
        }

        return result;
    }

    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        // Big-endian: 300 gives 00 00 01 2C.
        result[0] = (byte)((value >> 24) & 0xFF);
        result[1] = (byte)((value >> 16) & 0xFF);
        result[2] = (byte)((value >> 8) & 0xFF);
        result[3] = (byte)(value & 0xFF);
        return result;
    }

    public static int bytesToInt(byte[] bytes) {
        // Needs exactly four bytes; a shorter array fails on index access.
        if(bytes.length > 4) {
            throw new IllegalArgumentException();
        }

        return ((bytes[0] & 0xFF) << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
    }

    /**
     * The type byte goes into buffer first; the value is built in valueBytes so its length is
     * known before the rest of the header is written. Values of any other type, Boolean and UUID
     * included, are skipped without writing anything.
     */
    public static void encodeField(ByteBuffer buffer, String name, Object value) {
        byte[] nameBytes = name.getBytes();
        // Scratch space for strings and integers; maps, lists and byte arrays replace it with a
        // buffer of their own size.
        ByteBuffer valueBytes = ByteBuffer.allocate(256);
        long valueLong = 0;

        if(value instanceof Map) {
            buffer.put((byte) 0x01);
            // Nested content may use at most what is left in the outer buffer.
            valueBytes = ByteBuffer.allocate(buffer.remaining());
            encodeMap(valueBytes, (Map) value);
        } else if(value instanceof List) {
            buffer.put((byte) 0x05);
            valueBytes = ByteBuffer.allocate(buffer.remaining());

            for(Object v : (List) value) {
                // List elements carry empty names, which parseMap turns into random keys.
                encodeField(valueBytes, "", v);
            }
        } else if(value instanceof String) {
            buffer.put((byte) 0x03);
            valueBytes.put(((String) value).getBytes());
        } else if(value instanceof byte[]) {
            final byte[] bytes = (byte[]) value;
            valueBytes = ByteBuffer.allocate(bytes.length);
            buffer.put((byte) 0x04);
            valueBytes.put(bytes);
        } else if(value instanceof Integer || value instanceof Long) {
            if(value instanceof Integer) {
                valueLong = (int) value;
            } else {
                valueLong = (Long) value;
            }

            buffer.put((byte) 0x02);

            // Negative numbers always take all eight bytes so the sign survives decoding.
            if(valueLong < 0) {
                for(int i = 0; i < 8; i++) {
                    valueBytes.put((byte) (valueLong & 0xFFL));
                    valueLong >>= 8;
                }
            } else {
                int x = 0;

                // Counts the bytes needed: 300 needs 2 (2C 01), and 0 needs none, so it is sent as
                // a zero-length value.
                for(long n = valueLong; n != 0; n >>= 8) {
                    x += 1;
                }

                for(int i = 0; i < x; i++) {
                    valueBytes.put((byte) (valueLong & 0xFFL));
                    valueLong >>= 8;
                }
            }
        } else {
            return;
        }

        ((Buffer) valueBytes).flip();

        // name length
        buffer.put((byte) (nameBytes.length & 0xFF));
        // value length
        buffer.put(intToBytes(valueBytes.limit()));
        // name
        buffer.put(nameBytes);
        // value
        buffer.put(valueBytes);
    }

    /**
     * Encodes the entries in the map's iteration order; keys must be Strings.
     */
    public static void encodeMap(ByteBuffer buffer, Map map) {
        for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            encodeField(buffer, (String) entry.getKey(), entry.getValue());
        }
    }

    public HtspMessage(String method) {
        put(method, "method");
    }

    /**
     * Expects a body without the 4-byte frame length, which the reader has already removed.
     */
    public HtspMessage(byte[] messageBytes) {
        Iterator it = parseMap(ByteBuffer.wrap(messageBytes)).entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            this.fields.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The value comes first and the key second.
     */
    public final void put(Object value, String key) {
        this.fields.put(key, value);
    }

    /**
     * Each getter returns null when the key is missing or holds another type.
     */
    public final byte[] getBytes2(String key) {
        return this.fields.get(key) instanceof byte[] ? (byte[]) this.fields.get(key) : null;
    }

    public final List<Object> getList(String key) {
        return this.fields.get(key) instanceof List ? (List<Object>) this.fields.get(key) : null;
    }

    /**
     * Only Long matches: parsed integers are always Long, but an int put directly is stored as
     * Integer and reads back as null.
     */
    public final Long getLong(String key) {
        return this.fields.get(key) instanceof Long ? (Long) this.fields.get(key) : null;
    }

    public final String getString(String key) {
        return this.fields.get(key) instanceof String ? this.fields.get(key).toString() : null;
    }

    public final ByteBuffer serialize() {
        // The 1 MiB buffer caps the encoded size. Fields are encoded after four reserved bytes,
        // flip sets the limit to the total length, and the body length (limit minus 4) goes at the
        // front: a 20-byte body gives limit 24 and prefix 00 00 00 14.
        ByteBuffer result = ByteBuffer.allocate(1048576);
        ((Buffer) result).position(4);
        encodeMap(result, this.fields);
        ((Buffer) result).flip();
        result.put(intToBytes(result.limit() - 4));
        ((Buffer) result).rewind();
        return result;
    }

    @Override
    public final String toString() {
        return String.format("HtspMessage: %s", fields);
    }
}
