/*
 * Sends audio through BaiduAsrV2Impl to a local AsrServer whose address is published in a system
 * property before each test and cleared after it. Every callback outcome, result or exception,
 * lands in one blocking queue that answer() drains with a timeout, so assertions run in arrival
 * order. The tests cover a multi-piece session, an empty piece, a refused connection and
 * cancellation. Two more tests check ByteParser's length-prefixed framing and ResponsePrinter's
 * finished flag directly.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lib.commonlib.http.HttpRequestCallback;
import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.quadatra.voice.server.AsrServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Recognitions through BaiduAsrV2Impl against the service's stand-in, and the framing rules under
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduAsrV2ImplTest {
    private final Config config = new Config(10001, "key", "cuid", "task", "pcm");
    /**
     * Holds either an AsrResult or an Exception, since both callback paths feed it; a thread-safe
     * queue lets callbacks arrive from another thread.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final HttpRequestCallback<AsrResult> callback = new HttpRequestCallback<AsrResult>() {
        @Override
        public void onResult(AsrResult result) {
            answers.add(result);
        }

        @Override
        public void onError(Exception e) {
            answers.add(e);
        }
    };
    private AsrServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and address() then reports the real one.
        server = new AsrServer(0);
        server.start();
        // Set before any send in a test, so every BaiduAsrV2Impl talks to this server unless a
        // test overrides the property.
        System.setProperty(BaiduAsrV2Impl.SERVER_PROPERTY, server.address());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing keeps one test's address, including the refused-port override, from reaching
        // the next test.
        System.clearProperty(BaiduAsrV2Impl.SERVER_PROPERTY);
    }

    private Object answer() throws InterruptedException {
        // A null after ten seconds means no callback came; failing with "no answer" stops the test
        // from hanging.
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    @Test
    public void threePiecesAreRecognized() throws Exception {
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        // The second argument advances by each piece's length (0, 3200, 6400), and the answer is
        // awaited only after the piece whose last argument is 1.
        asr.sendDataAndEndPack(new TransmitPiece(new byte[3200], 0, 0), "u", config, callback);
        asr.sendDataAndEndPack(new TransmitPiece(new byte[3200], 3200, 0), "u", config, callback);
        asr.sendDataAndEndPack(new TransmitPiece(new byte[3200], 6400, 1), "u", config, callback);

        AsrResult result = (AsrResult) answer();
        assertEquals(72, result.getId().length());
        assertEquals("0", result.getErr_no());
        // The server's description implies 32000 bytes per second: 9600 bytes give 0.30 s, and the
        // 1600 bytes below give 0.05 s.
        assertArrayEquals(new String[]{"pcm audio, 9600 bytes, 0.30 s"}, result.getResult().getWord());

        // the next recognition on the same instance is a session of its own
        asr.sendDataAndEndPack(new TransmitPiece(new byte[1600], 0, 1), "u", config, callback);
        AsrResult next = (AsrResult) answer();
        // A fresh id shows the instance reset its session after the final piece.
        assertNotEquals(result.getId(), next.getId());
        assertArrayEquals(new String[]{"pcm audio, 1600 bytes, 0.05 s"}, next.getResult().getWord());
    }

    @Test
    public void anEmptyPieceGivesTheServersError() throws Exception {
        new BaiduAsrV2Impl().sendDataAndEndPack(new TransmitPiece(new byte[0], 0, 1), "u", config, callback);

        AsrResult result = (AsrResult) answer();
        // A server-side error still arrives through onResult as an AsrResult carrying err_no and
        // err_msg, not through onError.
        assertEquals(String.valueOf(AsrServer.ERR_NO_AUDIO), result.getErr_no());
        assertEquals("no audio received", result.getErr_msg());
    }

    @Test
    public void anUnreachableServerGivesOnError() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port with no listener, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(BaiduAsrV2Impl.SERVER_PROPERTY, "http://localhost:" + port);
        new BaiduAsrV2Impl().sendDataAndEndPack(new TransmitPiece(new byte[3200], 0, 0), "u", config, callback);

        // A transport failure reaches onError, so the queue holds an Exception.
        assertTrue(answer() instanceof Exception);
    }

    @Test
    public void cancelSendsTheCancelPackAndGetsNoWords() throws Exception {
        BaiduAsrV2Impl asr = new BaiduAsrV2Impl();
        asr.sendDataAndEndPack(new TransmitPiece(new byte[3200], 0, 0), "u", config, callback);
        asr.sendDataAndEndPack(new TransmitPiece(new byte[3200], 3200, 0), "u", config, callback);
        // Cancel comes after two non-final pieces, mid-session.
        asr.cancerAsr();

        assertNotNull("no cancel pack", server.cancelled.poll(10, TimeUnit.SECONDS));
        // A second of silence shows no result or error follows a cancel.
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Writes the length prefix from Util.intToBytes and then the body, the layout ByteParser reads
     * back.
     */
    private static byte[] frame(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Util.intToBytes(body.length));
        out.writeBytes(body);
        return out.toByteArray();
    }

    @Test
    public void byteParserRebuildsPacksCutAtEveryOffset() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(frame(new byte[]{1, 2, 3, 4, 5}));
        stream.writeBytes(frame(new byte[0]));
        stream.writeBytes(frame(new byte[]{6, 7}));
        byte[] all = stream.toByteArray();

        // Every split point is tried, including inside a prefix and around the empty frame, so the
        // parser must carry partial bytes from one readAll call into the next; cut 0 makes the
        // first call read nothing.
        for (int cut = 0; cut <= all.length; cut++) {
            ByteParser parser = new ByteParser();
            List<byte[]> packs = parser.readAll(all, 0, cut);
            packs.addAll(parser.readAll(all, cut, all.length - cut));
            assertEquals("cut at " + cut, 3, packs.size());
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, packs.get(0));
            assertArrayEquals(new byte[0], packs.get(1));
            assertArrayEquals(new byte[]{6, 7}, packs.get(2));
        }
    }

    @Test
    public void responsePrinterTellsWhenARecognitionIsFinished() {
        // One builder is reused, so each setType overrides the last type while the word and,
        // finally, errNo stay set.
        StreamApi.APIResponse.Builder response = StreamApi.APIResponse.newBuilder().setId("x");
        assertFalse(ResponsePrinter.print(response.setType(StreamApi.APIRespType.API_RESP_TYPE_RES)
                .setResult(StreamApi.ASRResult.newBuilder().addWord("a")).build(), "t"));
        assertFalse(ResponsePrinter.print(response.setType(StreamApi.APIRespType.API_RESP_TYPE_MIDDLE).build(), "t"));
        assertFalse(ResponsePrinter.print(response.setType(StreamApi.APIRespType.API_RESP_TYPE_HEART).build(), "t"));
        assertFalse(ResponsePrinter.print(response.setType(StreamApi.APIRespType.API_RESP_TYPE_THIRD).build(), "t"));
        assertTrue(ResponsePrinter.print(response.setType(StreamApi.APIRespType.API_RESP_TYPE_LAST).build(), "t"));
        // A non-zero errNo makes even a RES response count as finished, alongside LAST; RES
        // without error, MIDDLE, HEART and THIRD do not.
        assertTrue(ResponsePrinter.print(response.setType(StreamApi.APIRespType.API_RESP_TYPE_RES).setErrNo(5).build(), "t"));
    }
}
