/*
 * Drives the engine under Robolectric, where each recording test first calls Tones.microphoneHears
 * and each test ends by clearing ShadowAudioRecord's source. Callbacks from engine threads append
 * to three shared lists, and the test thread polls them with waitFor until the expected lines
 * appear, then stops the component and checks the order of statuses and errors. Buffer and cache
 * tests run on one thread and trace packets by user and timestamp. Helper tests check byte order,
 * clamping, averaging and level edges with fixed numbers.
 */
package com.norletix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.lib.commonlib.CommonLib;
import com.norletix.audio.base.AudioPlayerImpl;
import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.base.AudioRecordImpl;
import com.norletix.audio.base.AudioRecordTaskImpl;
import com.norletix.audio.buffer.AudioBufferImpl;
import com.norletix.audio.buffer.AudioBufferJavaImpl;
import com.norletix.audio.buffer.AudioBufferJavaImplNew;
import com.norletix.audio.buffer.AudioCacheImpl;
import com.norletix.audio.interfaces.IAudioBuffer;
import com.norletix.audio.model.AudioData;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.utils.AudioDataUtils;
import com.norletix.audio.utils.AudioManagerUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Java audio engine: recording, recording to a file, playing, buffering per user, and the
 * helpers under them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    /**
     * Engine threads add to these lists while waitFor reads them from the test thread, hence
     * CopyOnWriteArrayList. Tests clear them between phases.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<String> data = new CopyOnWriteArrayList<>();

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls every 10 ms and returns as soon as the condition holds. If 5 s pass first, it fails
     * with "timed out" rather than hanging.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * With a zero callback buffer size, recordsPcmFromTheMicrophone expects each recorder to
     * report error code 2 and no status.
     */
    private static AudioParam brokenParam() {
        AudioParam param = new AudioParam();
        param.callbackBufferSizeMs = 0;
        return param;
    }

    @Test
    public void recordsPcmFromTheMicrophone() throws InterruptedException {
        Tones.microphoneHears(20000);
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        AudioRecordImpl record = new AudioRecordImpl();
        AudioRecordTaskImpl task = new AudioRecordTaskImpl();
        // The task's statuses are shifted by 10, so start and stop of both recorders (0, 1, 10,
        // 11) can be told apart in one list.
        record.setAudioStatusCallback((status, info, extra) -> statuses.add(status));
        task.setAudioStatusCallback((status, info, extra) -> statuses.add(10 + status));
        record.setAudioDataCallback((type, pcm, level) -> data.add("record " + type + " " + ((short[]) pcm).length + " " + level));
        task.setAudioDataCallback((type, pcm, level) -> data.add("task " + type + " " + ((short[]) pcm).length + " " + level));
        record.start();
        task.start();
        // A line "record 2 160 8" is data type 2, 160 samples, level 8. Both recorders must have
        // delivered at least one such buffer.
        waitFor(() -> data.contains("record 2 160 8") && data.contains("task 2 160 8"));
        record.stop();
        task.stop();
        assertTrue(statuses.containsAll(List.of(0, 1, 10, 11)));
        // Every buffer, not just the awaited one, must have the same type, length and level.
        assertTrue(data.stream().allMatch(line -> line.endsWith(" 2 160 8")));

        // The second record has no status callback, so statuses can only fill from the task. Its
        // staying empty means the failing task never reported a start.
        statuses.clear();
        record = new AudioRecordImpl();
        record.setAudioParam(brokenParam());
        record.setAudioErrorCallback((code, msg) -> errors.add(code));
        record.start();
        waitFor(() -> errors.size() == 1);
        task = new AudioRecordTaskImpl();
        task.setAudioParam(brokenParam());
        task.setAudioErrorCallback((code, msg) -> errors.add(code));
        task.setAudioStatusCallback((status, info, extra) -> statuses.add(status));
        task.start();
        waitFor(() -> errors.size() == 2);
        task.stop();
        assertEquals(List.of(2, 2), errors);
        assertTrue(statuses.isEmpty());
    }

    private static class FileTask extends AudioRecordFileTaskImpl {
        /**
         * Sets the protected save rate that recordToFile's callers vary: 8000 for a narrowband
         * file, 16000 for a wideband one.
         */
        FileTask(int rate) {
            audioSaveFileSampleSizeInHz = rate;
        }

        @Override
        protected int resample(short[] src, short[] dest) {
            // Copies the samples unchanged and returns their count, so these file tests do not
            // depend on a real resampler. dest must be at least as long as src.
            System.arraycopy(src, 0, dest, 0, src.length);
            return src.length;
        }
    }

    /**
     * Records until three 10-byte blocks (type 4) were delivered or any error arrived. It returns
     * the file's bytes, or null when no file was written.
     */
    private byte[] recordToFile(int rate, int samplesPerBuffer, File file) throws Exception {
        FileTask task = new FileTask(rate);
        AudioParam param = new AudioParam();
        param.framesPerBuffer = samplesPerBuffer;
        task.setAudioParam(param);
        task.setFilePath(file.getPath());
        // a block of 320 samples becomes 10 bytes: its first sample's bytes, five times
        task.setAudioDataTransform((pcm, out) -> {
            // i runs 0, 2, 4, 6, 8 and writes the high byte first. That is why the body is read
            // back with bigBytesToShortArray.
            for (int i = 0; i < 10; i += 2) {
                out[i] = (byte) (pcm[0] >> 8);
                out[i + 1] = (byte) pcm[0];
            }
            return 10;
        });
        task.setAudioStatusCallback((status, info, extra) -> statuses.add(status));
        task.setAudioErrorCallback((code, msg) -> errors.add(code));
        // Type 4 blocks are byte arrays from the transform; every other type is a short array of
        // samples.
        task.setAudioDataCallback((type, block, level) -> data.add(type + " " + (type == 4 ? ((byte[]) block).length : ((short[]) block).length)));
        task.start();
        waitFor(() -> data.stream().filter(line -> line.equals("4 10")).count() >= 3 || !errors.isEmpty());
        task.stop();
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    @Test
    public void recordsToAnAmrFile() throws Exception {
        Tones.microphoneHears(20000);
        CommonLib.getInstance().setContext(RuntimeEnvironment.getApplication());
        File dir = Files.createTempDirectory("record").toFile();

        byte[] narrow = recordToFile(8000, 160, new File(dir, "n.amr"));
        // One start (0) and one stop (1), and no error callback, for the narrowband file.
        assertEquals(List.of(0, 1), statuses);
        long blocks = data.stream().filter(line -> line.equals("4 10")).count();
        // Each 10-byte block comes from two 160-sample buffers. The delta of 1 allows a buffer
        // still waiting for its partner at the stop.
        assertEquals(2 * blocks, data.stream().filter(line -> line.equals("2 160")).count(), 1);
        assertArrayEquals("#!AMR\n".getBytes(), Arrays.copyOf(narrow, 6));
        // A 6-byte header, then 10 bytes a block: three blocks give 36 bytes.
        assertEquals(6 + 10 * blocks, narrow.length);

        data.clear();
        byte[] wide = recordToFile(16000, 160, new File(dir, "w.amr"));
        // At 16000 Hz the header is 9 bytes long, so only the body's length is checked, as whole
        // 10-byte blocks.
        assertArrayEquals("#!AMR-WB\n".getBytes(), Arrays.copyOf(wide, 9));
        assertEquals(0, (wide.length - 9) % 10);

        // 320-sample buffers are encoded whole, from what the microphone heard
        data.clear();
        byte[] whole = recordToFile(8000, 320, new File(dir, "b.amr"));
        assertEquals(data.stream().filter(line -> line.equals("4 10")).count(), data.stream().filter(line -> line.equals("2 320")).count(), 1);
        // The body holds first samples repeated as big-endian shorts. A peak above 1000 shows they
        // came from the heard tone, not silence.
        assertTrue(Tones.peak(AudioDataUtils.bigBytesToShortArray(Arrays.copyOfRange(whole, 6, whole.length)), 0, (whole.length - 6) / 2) > 1000);

        data.clear();
        // The parent directory does not exist. The only error must be code 0.
        recordToFile(8000, 160, new File(dir, "missing/x.amr"));
        assertEquals(List.of(0), errors);
    }

    @Test
    public void playsPcmPulledFromASource() throws InterruptedException {
        AudioPlayerImpl player = new AudioPlayerImpl();
        AtomicInteger pulls = new AtomicInteger();
        List<Integer> frames = new CopyOnWriteArrayList<>();
        player.setDataObtain(() -> {
            pulls.incrementAndGet();
            // Each pull hands back 400 samples of a 440 Hz tone at 8000 Hz, amplitude 5000.
            return Tones.tone(400, 8000, 440, 5000);
        });
        player.setDataListener((type, frame, level) -> frames.add(((short[]) frame).length));
        player.setStatusListener((status, info, extra) -> statuses.add(status));
        player.start();
        waitFor(() -> frames.size() >= 6);
        player.pause();
        // The first 50 ms let a pull already under way finish. During the next 100 ms at most one
        // more pull may happen while paused.
        Thread.sleep(50);
        int paused = pulls.get();
        Thread.sleep(100);
        assertTrue(pulls.get() <= paused + 1);
        player.resume();
        // After resume, pulling must go on: at least four pulls beyond the paused count.
        waitFor(() -> pulls.get() > paused + 3);
        player.stop();
        assertEquals(List.of(0, 1), statuses);
        // 400 samples a chunk: two whole frames of 160, the tail dropped
        assertEquals(2 * pulls.get(), frames.size(), 2);
        assertTrue(frames.stream().allMatch(n -> n == 160));
    }

    private static ByteAudioData packet(String user, long timeStamp) {
        // The payload is the timestamp's low byte, and the context names the user, which is how
        // drain tells packets apart.
        ByteAudioData packet = new ByteAudioData();
        packet.setData(new byte[]{(byte) timeStamp});
        packet.setContext(user);
        packet.setTimeStamp(timeStamp);
        return packet;
    }

    private static List<String> drain(IAudioBuffer<AudioData, List<AudioData>, AudioData, AudioParam> buffer) {
        // Makes four getData calls and records each as space-joined user+timestamp items. A call
        // that returns nothing gives "".
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            StringBuilder call = new StringBuilder();
            for (AudioData item : buffer.getData()) {
                call.append(item.getContext()).append(item.getTimeStamp()).append(' ');
            }
            calls.add(call.toString().trim());
        }
        return calls;
    }

    private static List<String> buffers(IAudioBuffer<AudioData, List<AudioData>, AudioData, AudioParam> buffer, boolean sorted) {
        AudioParam param = new AudioParam();
        param.audioBufferSortFlag = sorted;
        buffer.setParam(param);
        buffer.init();
        buffer.addBuffer("a");
        buffer.addBuffer("b");
        // User a's packets arrive out of order (3, 1, 2) to show whether the buffer sorts them.
        for (long timeStamp : new long[]{3, 1, 2}) {
            buffer.addData(packet("a", timeStamp));
        }
        buffer.addData(packet("b", 7));
        // User c was never added. The expected strings never contain c, so its packet is dropped.
        buffer.addData(packet("c", 9));
        List<String> calls = drain(buffer);
        // b's packet 8 is added and b is removed before the next drain, so b8 is never served
        // while a4 still is.
        buffer.addData(packet("b", 8));
        buffer.removeBuffer("b");
        buffer.addData(packet("a", 4));
        calls.add(drain(buffer).get(0));
        // After release nothing is served, not even a5, which was added before it.
        buffer.addData(packet("a", 5));
        buffer.release();
        calls.add(drain(buffer).get(0));
        return calls;
    }

    @Test
    public void buffersReceivedAudioPerUser() {
        // Sorted: the first call serves the oldest item of each user (a1 and b7), then a2, a3, and
        // an empty call.
        List<String> sorted = Arrays.asList("a1 b7", "a2", "a3", "", "a4", "");
        assertEquals(sorted, buffers(new AudioBufferImpl(), true));
        // Unsorted: items come in arrival order, a3 first, then a1, a2.
        assertEquals(Arrays.asList("a3 b7", "a1", "a2", "", "a4", ""), buffers(new AudioBufferJavaImplNew(), false));
        AudioBufferJavaImpl javaImpl = new AudioBufferJavaImpl();
        assertEquals(sorted, buffers(javaImpl, true));
        // a PCM item handed back goes to its user's cache, a byte item to the pool
        ShortAudioData pcm = new ShortAudioData();
        pcm.setContext("a");
        javaImpl.init();
        javaImpl.addBuffer("a");
        javaImpl.cache(pcm);
        assertTrue(javaImpl.getData().isEmpty());
        ByteAudioData used = packet("a", 1);
        javaImpl.cache(used);
        // The == check shows obtain returns the very object handed to cache.
        assertTrue(javaImpl.obtain() == used);
    }

    @Test
    public void audioCacheThresholdsAndClears() throws InterruptedException {
        AudioParam param = new AudioParam();
        AudioCacheImpl cache = new AudioCacheImpl();
        cache.setParam(param);
        // sorted at 8000 Hz: at least 5 queued once 500 ms passed without data, at most 10
        for (int t = 1; t <= 5; t++) {
            // Timestamps 1 to 5, then a wait longer than the 500 ms quiet time.
            cache.add(packet("a", t));
        }
        Thread.sleep(550);
        // The oldest, timestamp 1, comes first. Four remain, fewer than five, so the next get
        // gives nothing.
        assertEquals(1, cache.get().getTimeStamp());
        assertNull(cache.get());
        // a timestamp not newer than the last served one empties the queue
        cache.add(packet("a", 1));
        assertNull(cache.get());
        // Eleven packets arrive at once with no quiet 500 ms, and both following gets return null.
        for (int t = 10; t <= 20; t++) {
            cache.add(packet("a", t));
        }
        assertNull(cache.get());
        assertNull(cache.get());

        // unsorted at 16000 Hz: 4 queued after 200 ms, arrival order
        param.audioBufferSortFlag = false;
        param.sampleSizeInHz = 16000;
        AudioCacheImpl wide = new AudioCacheImpl();
        wide.setParam(param);
        for (long t : new long[]{9, 8, 7, 6}) {
            wide.add(packet("a", t));
        }
        Thread.sleep(250);
        // Unsorted, the first arrival, 9, is served rather than the smallest, 6. Three remain,
        // below four, so the next get is null.
        assertEquals(9, wide.get().getTimeStamp());
        assertNull(wide.get());
    }

    @Test
    public void pcmHelpersConvertJoinAndMeasure() {
        // Little-endian pairs: 34 12 gives 0x1234, fe ff gives -2. The odd trailing byte 9 is
        // ignored.
        assertArrayEquals(new short[]{0x1234, -2}, AudioDataUtils.bytesToShortArray(new byte[]{0x34, 0x12, (byte) 0xfe, (byte) 0xff, 9}));
        // toShortArray and bigBytesToShortArray read pairs high byte first. toShortBigArray reads
        // them low byte first.
        assertArrayEquals(new short[]{0x1234}, AudioDataUtils.toShortArray(new byte[]{0x12, 0x34}));
        assertArrayEquals(new short[]{0x1234}, AudioDataUtils.bigBytesToShortArray(new byte[]{0x12, 0x34}));
        assertArrayEquals(new short[]{0x1234}, AudioDataUtils.toShortBigArray(new byte[]{0x34, 0x12}));
        assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xfe, (byte) 0xff}, AudioDataUtils.shortsToByteArray(new short[]{0x1234, -2}));
        assertArrayEquals(new byte[]{0x12, 0x34}, AudioDataUtils.toByteArray(new short[]{0x1234}));
        byte[] big = new byte[2];
        AudioDataUtils.shortToBigByte(new short[]{0x1234}, big);
        assertArrayEquals(new byte[]{0x12, 0x34}, big);

        assertArrayEquals(new byte[]{1, 2, 3}, AudioDataUtils.listToArray(Arrays.asList(new byte[]{1}, new byte[]{2, 3})));
        // An empty list gives null, not an empty array.
        assertNull(AudioDataUtils.listToArray(new ArrayList<>()));
        assertArrayEquals(new short[]{1, 2, 3}, AudioDataUtils.shortListToArray(Arrays.asList(new short[]{1, 2}, new short[]{3})));

        short[] louder = new short[4];
        AudioDataUtils.adjustVolume(new short[]{100, -100, 30000, -30000}, louder, 1.5f);
        // 100 × 1.5 = 150. 30000 × 1.5 = 45000 is clamped to 32767, and -45000 to -32768.
        assertArrayEquals(new short[]{150, -150, 32767, -32768}, louder);
        short[] mono = new short[2];
        AudioDataUtils.twoChannelToOne(new short[]{-3, 0, 32767, 32767}, mono);
        // Each pair is averaged: (-3 + 0) / 2 truncates to -1. (32767 + 32767) / 2 stays 32767, so
        // the sum does not overflow.
        assertArrayEquals(new short[]{-1, 32767}, mono);

        // the level table's edges
        assertEquals(0, AudioDataUtils.computeLevel(new short[0]));
        // A magnitude of 250 is still level 0 while 251 is level 1, so the first step lies between
        // them. Full scale of either sign is level 9.
        assertEquals(0, AudioDataUtils.computeLevel(new short[]{250}));
        assertEquals(1, AudioDataUtils.computeLevel(new short[]{-251}));
        assertEquals(4, AudioDataUtils.computeLevel(new short[]{5500}));
        assertEquals(9, AudioDataUtils.computeLevel(new short[]{32767}));
        assertEquals(9, AudioDataUtils.computeLevel(new short[]{-32768}));
    }

    @Test
    public void audioRoutesSetTheAudioManager() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth turns SCO on and the speaker off.
        AudioManagerUtils.changeToBluetooth(am, AudioManager.MODE_IN_COMMUNICATION);
        assertTrue(am.isBluetoothScoOn());
        assertFalse(am.isSpeakerphoneOn());
        AudioManagerUtils.changeToSpeaker(am, false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isBluetoothScoOn());
        assertTrue(am.isSpeakerphoneOn());
        // The headset route keeps MODE_IN_COMMUNICATION with the speaker off.
        AudioManagerUtils.changeToHeadset(am);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        AudioManagerUtils.changeToSpeaker(am, true);
        // The receiver route ends in MODE_IN_COMMUNICATION with the speaker off, even right after
        // a speaker route.
        AudioManagerUtils.changeToReceiver(am);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }
}
