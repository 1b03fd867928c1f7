package app.ixvevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class HtspMessageTest {
    private static byte[] frameBody(HtspMessage message) {
        ByteBuffer frame = message.serialize();
        byte[] length = new byte[4];
        frame.get(length);
        byte[] body = new byte[HtspMessage.bytesToInt(length)];
        frame.get(body);
        assertEquals(0, frame.remaining());
        return body;
    }

    @Test
    public void aMessageSurvivesTheWireFormat() {
        HtspMessage hello = new HtspMessage("authenticate");
        hello.put("demo", "username");
        hello.put(4660L, "htspversion");
        hello.put(0, "zero");
        hello.put(new byte[] {1, 2, 3}, "digest");

        byte[] body = frameBody(hello);
        HtspMessage parsed = new HtspMessage(body);

        assertEquals("authenticate", parsed.getString("method"));
        assertEquals("demo", parsed.getString("username"));
        assertEquals(Long.valueOf(4660), parsed.getLong("htspversion"));
        assertEquals(Long.valueOf(0), parsed.getLong("zero"));
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getBytes2("digest"));
        assertNull(parsed.getLong("username"));
    }

    @Test
    public void s64IsLittleEndianAndLengthsAreBigEndian() {
        // type 2 (s64), name "n", value length 2, value 0x34 0x12
        byte[] field = {0x02, 0x01, 0, 0, 0, 2, 'n', 0x34, 0x12};
        assertEquals(Long.valueOf(0x1234), new HtspMessage(field).getLong("n"));
        assertArrayEquals(new byte[] {0, 0, 1, 0x2C}, HtspMessage.intToBytes(300));
    }

    @Test(expected = BufferUnderflowException.class)
    public void aFieldLongerThanTheMessageIsRejected() {
        new HtspMessage(new byte[] {0x03, 0x01, 0, 0, 0, 9, 's', 'a'});
    }
}
