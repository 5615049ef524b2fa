/*
 * Before each test, the shared CodecManager is set up with SmartCodecJni and the library, and
 * after each test it is released. The jitter buffer is fed interleaved frames from two users and
 * one unknown user and must give each user's frames in order. Recorders and players run on their
 * own threads while waitFor polls from the test thread. records and plays check the statuses, then
 * clear them, so each implementation is checked on its own.
 */
package com.norletix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norletix.audio.base.AudioPlayerJniImpl;
import com.norletix.audio.base.AudioPlayerJniImpl2;
import com.norletix.audio.base.AudioPlayerJniImpl3;
import com.norletix.audio.base.AudioPlayerJniImpl4;
import com.norletix.audio.base.AudioPlayerJniImpl5;
import com.norletix.audio.base.AudioRecordJniImpl;
import com.norletix.audio.base.AudioRecordJniImpl2;
import com.norletix.audio.base.BaseAudioPlayer;
import com.norletix.audio.base.BaseAudioRecord;
import com.norletix.audio.base.OpenslEs;
import com.norletix.audio.buffer.AudioJitterBufferImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.model.ByteAudioData;
import com.smart.audio.SmartCodecJni;
import com.smart.audio.SmartJitterBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jitter buffer and the OpenSL ES stand-in of the native library, through the first commit's
 * buffer, recorders and players.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeDeviceTest {
    /**
     * records and plays clear this after each check, so the next implementation starts from an
     * empty list.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void initCodec() {
        CodecParam param = new CodecParam();
        CodecManager manager = CodecManager.getInstance();
        manager.setCodecParam(param);
        manager.setCodecJni(new SmartCodecJni());
        manager.setJniSoName(OpenslEs.LIBRARY_NAME);
        manager.init();
    }

    @After
    public void releaseCodec() {
        CodecManager.getInstance().release();
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static ByteAudioData frame(String user, int counter) {
        ByteAudioData data = new ByteAudioData();
        byte[] bytes = new byte[320];
        // The counter's low byte is the first data byte. Counters up to 119 stay below 128, so the
        // byte reads back as the counter.
        bytes[0] = (byte) counter;
        data.setData(bytes);
        data.setContext(user);
        data.setTimeStamp(counter);
        return data;
    }

    @Test
    public void jitterBufferGivesEachUsersFramesInOrder() {
        AudioJitterBufferImpl buffer = new AudioJitterBufferImpl(new SmartJitterBuffer());
        buffer.init();
        buffer.addBuffer("a");
        buffer.addBuffer("b");
        for (int i = 0; i < 20; i++) {
            buffer.addData(frame("a", i));
            buffer.addData(frame("b", 100 + i));
        }
        // "nobody" was never added. got.size() being 2 shows its frame is dropped.
        buffer.addData(frame("nobody", 1));
        Map<String, List<Integer>> got = new HashMap<>();
        // Forty calls drain what the buffer releases. Each user must get at least 10 frames, with
        // consecutive counters, so no gap or reordering.
        for (int call = 0; call < 40; call++) {
            for (ByteAudioData data : buffer.getData()) {
                got.computeIfAbsent(data.getContext(), k -> new ArrayList<>()).add((int) data.getData()[0]);
            }
        }
        assertEquals(2, got.size());
        for (String user : new String[]{"a", "b"}) {
            List<Integer> frames = got.get(user);
            assertTrue(user + " " + frames, frames.size() >= 10);
            for (int i = 1; i < frames.size(); i++) {
                assertEquals(frames.get(i - 1) + 1, (int) frames.get(i));
            }
        }
        buffer.removeBuffer("a");
        buffer.addData(frame("a", 50));
        buffer.addData(frame("b", 150));
        // After "a" is removed, only b's frames may come out.
        for (int call = 0; call < 20; call++) {
            for (ByteAudioData data : buffer.getData()) {
                assertEquals("b", data.getContext());
            }
        }
        buffer.release();
        assertTrue(buffer.getData().isEmpty());
    }

    private void records(BaseAudioRecord<short[]> record) throws InterruptedException {
        List<Integer> lengths = new CopyOnWriteArrayList<>();
        record.setAudioStatusCallback((status, info, extra) -> statuses.add(status));
        record.setAudioDataCallback((type, data, level) -> lengths.add(((short[]) data).length));
        record.start();
        waitFor("five frames", () -> lengths.size() >= 5);
        record.stop();
        assertEquals(List.of(0, 1), statuses);
        // Every delivered buffer must be 160 samples; five are awaited, then both status 0 and
        // status 1 must have come.
        assertTrue(lengths.stream().allMatch(n -> n == 160));
        statuses.clear();
    }

    @Test
    public void recordsThroughTheDevice() throws InterruptedException {
        records(new AudioRecordJniImpl());
        records(new AudioRecordJniImpl2());
    }

    /**
     * A source of chunks chunks of 160 samples, then nothing.
     */
    private static class Source implements com.norletix.audio.interfaces.AudioDataObtain<short[]> {
        final AtomicInteger pulled = new AtomicInteger();
        final int chunks;

        Source(int chunks) {
            this.chunks = chunks;
        }

        @Override
        public short[] getData() {
            // The count is raised only when a chunk is given, so pulled ends exactly at chunks.
            // Each chunk's amplitude differs, 1001 upward.
            return pulled.get() < chunks ? Tones.tone(160, 8000, 440, 1000 + pulled.incrementAndGet()) : null;
        }
    }

    private void plays(BaseAudioPlayer<short[]> player, int chunks, boolean pauses) throws InterruptedException {
        Source source = new Source(chunks);
        player.setDataObtain(source);
        player.setStatusListener((status, info, extra) -> statuses.add(status));
        player.start();
        if (pauses) {
            // The pause check waits for a first pull. Afterwards, as in the Java player test, at
            // most one pull may follow the pause.
            waitFor("a first pull", () -> source.pulled.get() > 0);
            player.pause();
            Thread.sleep(50);
            int paused = source.pulled.get();
            Thread.sleep(100);
            assertTrue(source.pulled.get() <= paused + 1);
            player.resume();
        }
        waitFor("the source to drain", () -> source.pulled.get() == chunks);
        player.stop();
        assertEquals(List.of(0, 1), statuses);
        statuses.clear();
    }

    @Test
    public void playsThroughTheDevice() throws InterruptedException {
        // Only the first and fourth players are paused and resumed. Every player must drain its
        // source and report start and stop.
        plays(new AudioPlayerJniImpl(), 100, true);
        plays(new AudioPlayerJniImpl2(), 10, false);
        plays(new AudioPlayerJniImpl3(), 10, false);
        plays(new AudioPlayerJniImpl4(), 100, true);
        plays(new AudioPlayerJniImpl5(), 60, false);
    }

    /**
     * AudioPlayerJniImpl5 queues what it pulls, up to 100 chunks, for the device to take.
     */
    @Test(timeout = 60000)
    public void queuedPlayerStopsWithAFullQueueAndWaitsIdleOnAnEmptyOne() throws InterruptedException {
        AudioPlayerJniImpl5 player = new AudioPlayerJniImpl5();
        // A stop before any start must return. The 60 s timeout guards against it, or the
        // full-queue stop, hanging.
        player.stop();
        // 200 chunks come faster than the device plays them, so the queue is full at the stop.
        plays(player, 200, false);
        // A second stop after plays already stopped the player.
        player.stop();

        // The same player is started again on a new source after being stopped.
        Source source = new Source(60);
        player.setDataObtain(source);
        player.start();
        waitFor("the source to drain", () -> source.pulled.get() == 60);
        // 60 chunks of 160 samples are 1.2 s at the tone's 8000 Hz. The 1.5 s wait lets the queue
        // run empty before measuring.
        Thread.sleep(1500);
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long cpu = os.getProcessCpuTime();
        Thread.sleep(1000);
        // Over one second of wall time, the process may use under 0.4 s of CPU (400,000,000 ns)
        // while the player waits on its empty queue.
        assertTrue("the device spins on the empty queue", os.getProcessCpuTime() - cpu < 400_000_000L);
        player.stop();
    }
}
