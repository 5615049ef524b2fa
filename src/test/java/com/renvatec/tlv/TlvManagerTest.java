/*
 * Round-trips annotated signal classes through two TLV codecs. TlvManager uses a twelve-byte
 * header whose bytes 2–3 hold the total length. TlvManagerVL uses a ten-byte header and can also
 * decode a bare body given a module id and message code. Both managers are singletons, and all six
 * classes are registered with each in @BeforeClass so decoding can map a code to its class. The
 * tests pin the exact body bytes, message-id sequencing, null results for malformed input, lengths
 * past 32767, high message codes and primitive fields.
 */
package com.renvatec.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMessage;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.vl.TlvManagerVL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Both TLV stacks, with signal classes of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class TlvManagerTest {

    /**
     * Item is both a signal of its own and the nested type inside Login's best and items and
     * Chat's items.
     */
    @TlvMessage(msgCode = 0x0201)
    public static class Item extends TlvSignal {
        @TlvField(tag = 1)
        String name;
        @TlvField(tag = 2)
        Integer count;

        static Item of(String name, int count) {
            Item item = new Item();
            item.name = name;
            item.count = count;
            return item;
        }
    }

    @TlvMessage(msgCode = 0x0200)
    public static class Login extends TlvSignal {
        @TlvField(tag = 1)
        Byte kind;
        @TlvField(tag = 2)
        Short level;
        @TlvField(tag = 3)
        Integer uid;
        @TlvField(tag = 4)
        Long time;
        @TlvField(tag = 5)
        String nick;
        @TlvField(tag = 6)
        Item best;
        @TlvField(tag = 7)
        List<Item> items;
    }

    /**
     * This is the only class with a moduleId; buildHeader copies it into the header.
     */
    @TlvMessage(moduleId = 3, msgCode = 0x0300)
    public static class Chat extends com.renvatec.tlv.vl.TlvSignal {
        @TlvField(tag = 1)
        String text;
        @TlvField(tag = 2)
        List<Item> items;
    }

    @TlvMessage(msgCode = 0x0301)
    public static class Ping extends com.renvatec.tlv.vl.TlvSignal {
        @TlvField(tag = 1)
        Long time;
    }

    /**
     * 0x8123 has its top bit set, so the round trip checks that the code is read unsigned.
     */
    @TlvMessage(msgCode = 0x8123)
    public static class Letter extends TlvSignal {
        @TlvField(tag = 1)
        String first;
        @TlvField(tag = 2)
        String second;
    }

    /**
     * Primitive int and long fields, unlike the boxed fields of the other classes.
     */
    @TlvMessage(msgCode = 0x0302)
    public static class Score extends TlvSignal {
        @TlvField(tag = 1)
        int points;
        @TlvField(tag = 2)
        long time;
    }

    @BeforeClass
    public static void register() {
        // The same list goes to both managers, so TlvManagerVL can also encode and decode Login,
        // which extends the other TlvSignal base.
        List<Class> types = Arrays.asList(Login.class, Item.class, Chat.class, Ping.class, Letter.class, Score.class);
        TlvManager.getInstance().addTypeMetaCache(types);
        TlvManagerVL.getInstance().addTypeMetaCache(types);
    }

    private static Login login() {
        Login login = new Login();
        // The values cover a negative byte, a short above 255, an int above 65535, a long beyond
        // 32 bits, multi-byte UTF-8, a nested object and a list.
        login.kind = -3;
        login.level = 1200;
        login.uid = 70000;
        login.time = 1700000000123L;
        login.nick = "小明 ann";
        login.best = Item.of("sword", 1);
        login.items = Arrays.asList(Item.of("bow", 2), Item.of("arrow", 40));
        return login;
    }

    private static void assertSameLogin(Login expected, Login actual) {
        assertEquals(expected.kind, actual.kind);
        assertEquals(expected.level, actual.level);
        assertEquals(expected.uid, actual.uid);
        assertEquals(expected.time, actual.time);
        assertEquals(expected.nick, actual.nick);
        assertEquals(expected.best.name, actual.best.name);
        assertEquals(expected.items.size(), actual.items.size());
        // Only the second list entry is compared field by field.
        assertEquals("arrow", actual.items.get(1).name);
        assertEquals(40, (int) actual.items.get(1).count);
    }

    @Test
    public void tlvManagerEncodesAndDecodesWithItsTwelveByteHeader() {
        TlvManager manager = TlvManager.getInstance();
        TlvAccessHeader first = manager.buildHeader(0x0200);
        TlvAccessHeader header = manager.buildHeader(0x0200);
        // Each buildHeader call takes the next message id, one above the previous.
        assertEquals(first.getMsgId() + 1, (int) header.getMsgId());

        Login login = login();
        login.setHeader(header);
        byte[] bytes = manager.encodeData(login);
        // Masking with 0xff avoids sign extension when rebuilding the big-endian length: a
        // 200-byte message has bytes[3] = (byte) 200 = -56, and -56 & 0xff = 200.
        assertEquals(bytes.length, ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));

        Login decoded = (Login) manager.decode(bytes);
        assertSameLogin(login, decoded);
        assertEquals(header.getMsgId(), decoded.getHeader().getMsgId());
        assertEquals(0x0200, (int) decoded.getHeader().getMsgCode());
        assertEquals(bytes.length, (int) decoded.getHeader().getLength());
    }

    @Test
    public void tlvManagerVlEncodesAndDecodesWithItsTenByteHeader() {
        TlvManagerVL manager = TlvManagerVL.getInstance();
        Chat chat = new Chat();
        chat.text = "hello";
        chat.items = Arrays.asList(Item.of("gem", 3));
        com.renvatec.tlv.vl.TlvAccessHeader header = manager.buildHeader(chat);
        assertEquals(3, (int) header.getModuleId());
        assertEquals(0x0300, (int) header.getMsgCode());
        chat.setHeader(header);
        byte[] bytes = manager.encodeData(chat);
        byte[] body = manager.encodeTlvSignalBody(chat);
        // encodeData is the ten header bytes followed by exactly the body encodeTlvSignalBody
        // returns.
        assertEquals(10 + body.length, bytes.length);

        Chat decoded = (Chat) manager.decode(3, 0x0300, body);
        assertEquals("hello", decoded.text);
        assertEquals("gem", decoded.items.get(0).name);
        com.renvatec.tlv.vl.TlvAccessHeader read = manager.decodeHeader(com.renvatec.tlv.vl.TlvAccessHeader.class, bytes);
        assertEquals(bytes.length, (int) read.getLength());
        assertEquals(header.getMsgId(), read.getMsgId());
        // the 10-byte header carries no moduleId, so a whole message decodes for module 0 only
        assertNull(manager.decode(bytes));
        // With the module id restored on the header read from the bytes, decodeTlvSignal finds
        // Chat from the body.
        read.setModuleId(3);
        assertEquals("hello", ((Chat) manager.decodeTlvSignal(read, body)).text);

        Ping ping = new Ping();
        ping.time = 42L;
        ping.setHeader(manager.buildHeader(ping));
        // Ping has no moduleId, so a whole message decodes through module 0.
        Ping pong = (Ping) manager.decode(manager.encodeData(ping));
        assertEquals(42L, (long) pong.time);
        assertEquals(ping.getHeader().getMsgId(), pong.getHeader().getMsgId());
    }

    @Test
    public void badInputDecodesToNull() {
        TlvManager manager = TlvManager.getInstance();
        Login login = login();
        login.setHeader(manager.buildHeader(0x0200));
        byte[] bytes = manager.encodeData(login);
        assertNull(manager.decode(null));
        // Eleven bytes is shorter than the header, and dropping the last byte makes the data
        // disagree with the header's length field.
        assertNull(manager.decode(Arrays.copyOf(bytes, 11)));
        assertNull(manager.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        login.setHeader(manager.buildHeader(0x0999));
        // 0x0999 is not registered, so no class matches.
        assertNull(manager.decode(manager.encodeData(login)));

        TlvManagerVL vl = TlvManagerVL.getInstance();
        Ping ping = new Ping();
        ping.time = 1L;
        ping.setHeader(vl.buildHeader(ping));
        byte[] vlBytes = vl.encodeData(ping);
        assertNull(vl.decode(null));
        // Nine bytes cannot hold the ten-byte header.
        assertNull(vl.decode(Arrays.copyOf(vlBytes, 9)));
        assertNull(vl.decode(Arrays.copyOf(vlBytes, vlBytes.length - 1)));
        assertNull(vl.decode(0, 0x0999, vl.encodeTlvSignalBody(ping)));
    }

    @Test
    public void eachFieldTypeIsATagALengthAndItsValue() {
        Login login = new Login();
        login.kind = 1;
        login.level = 2;
        login.uid = 3;
        login.time = 4L;
        login.nick = "é";
        login.best = Item.of("a", 5);
        login.items = Arrays.asList(Item.of("b", 6), Item.of("c", 7));
        // Each field is a one-byte tag, a two-byte big-endian length and the value: kind 1 byte,
        // level 2, uid 4, time 8, and "é" as its two UTF-8 bytes C3 A9. A nested Item takes 11
        // bytes: tag 1 with length 1 and 'a' (4 bytes), plus tag 2 with length 4 and the int 5 (7
        // bytes). The list is written as one tag-7 entry per element.
        byte[] expected = {
                1, 0, 1, 1,
                2, 0, 2, 0, 2,
                3, 0, 4, 0, 0, 0, 3,
                4, 0, 8, 0, 0, 0, 0, 0, 0, 0, 4,
                5, 0, 2, (byte) 0xc3, (byte) 0xa9,
                6, 0, 11, 1, 0, 1, 'a', 2, 0, 4, 0, 0, 0, 5,
                7, 0, 11, 1, 0, 1, 'b', 2, 0, 4, 0, 0, 0, 6,
                7, 0, 11, 1, 0, 1, 'c', 2, 0, 4, 0, 0, 0, 7,
        };
        TlvManagerVL manager = TlvManagerVL.getInstance();
        assertArrayEquals(expected, manager.encodeTlvSignalBody(login));

        Login decoded = (Login) manager.decode(0, 0x0200, expected);
        assertEquals(Byte.valueOf((byte) 1), decoded.kind);
        assertEquals("é", decoded.nick);
        assertEquals(2, decoded.items.size());
        assertEquals(7, (int) decoded.items.get(1).count);
        // an unknown tag is passed over; a value of the wrong size or past the body is refused
        byte[] unknownTag = {9, 0, 1, 0, 1, 0, 1, 8};
        assertEquals(Byte.valueOf((byte) 8), ((Login) manager.decode(0, 0x0200, unknownTag)).kind);
        // Tag 3 is the Integer uid, so a 2-byte value is the wrong size.
        assertNull(manager.decode(0, 0x0200, new byte[]{3, 0, 2, 0, 1}));
        // Tag 5 claims 9 bytes, but only one byte follows.
        assertNull(manager.decode(0, 0x0200, new byte[]{5, 0, 9, 'x'}));
    }

    @Test
    public void longSignalsAndHighMsgCodesRoundTripThroughBothManagers() {
        Letter letter = new Letter();
        // Two 20000-character ASCII strings make the message larger than 32767 bytes, while each
        // field length still fits in two bytes.
        letter.first = "a".repeat(20000);
        letter.second = "b".repeat(20000);
        letter.setHeader(TlvManager.getInstance().buildHeader(0x8123));
        Letter decoded = (Letter) TlvManager.getInstance().decode(TlvManager.getInstance().encodeData(letter));
        assertEquals(letter.second, decoded.second);
        assertEquals(0x8123, (int) decoded.getHeader().getMsgCode());

        TlvManagerVL vl = TlvManagerVL.getInstance();
        letter.setHeader(vl.buildHeader(letter));
        byte[] bytes = vl.encodeData(letter);
        // 10 header bytes plus 2 × (1 tag + 2 length + 20000) = 40016.
        assertEquals(40016, bytes.length);
        assertEquals(letter.first, ((Letter) vl.decode(bytes)).first);
    }

    @Test
    public void primitiveFieldsRoundTrip() {
        Score score = new Score();
        // A negative int and a long beyond 32 bits through the primitive path.
        score.points = -7;
        score.time = 1700000000123L;
        score.setHeader(TlvManager.getInstance().buildHeader(0x0302));
        Score decoded = (Score) TlvManager.getInstance().decode(TlvManager.getInstance().encodeData(score));
        assertEquals(-7, decoded.points);
        assertEquals(1700000000123L, decoded.time);
    }
}
