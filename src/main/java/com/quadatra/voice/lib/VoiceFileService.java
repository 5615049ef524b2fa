/*
 * Records voice messages to AMR-NB files, uploads them, and plays voice messages fetched by url,
 * with the slow work on threads of its own. For recording, a Recording's task captures PCM at the
 * SDK's rate, averages it down to 8000 Hz and has CodecManager encode it into a cache file;
 * stopVoiceRecord joins that task, closes the encoder and POSTs the file. For playback, a thread
 * downloads the file, checks the AMR header, decodes every frame at once into one PCM array and
 * feeds it to an AudioPlayerImpl in 160-sample chunks until a latch shows the source has run dry.
 * The fields recording and player are shared under this object's lock. Each stopper takes one out
 * and clears it under the lock, then stops it outside the lock, so at most one party stops a given
 * recording or player.
 */
package com.quadatra.voice.lib;

import android.content.Context;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioPlayerImpl;
import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records voice messages to AMR-NB files and uploads them to the voice file server, and plays
 * voice messages from a url. The server's address is the system property quadatra.voice.server,
 * by default a server on this machine.
 */
public class VoiceFileService {
    /**
     * Read by serverAddress() on each upload, so a changed property applies to the next upload;
     * downloads go to whatever url the caller passes.
     */
    public static final String SERVER_PROPERTY = "quadatra.voice.server";
    public static final String DEFAULT_SERVER = "http://localhost:8765";

    /**
     * Error codes of the record and play callbacks.
     */
    public static final int ERROR_NOT_INIT = 10;
    /**
     * A recording is already running; startVoiceRecord allows only one at a time.
     */
    public static final int ERROR_BUSY = 11;
    /**
     * The record task reported an error; the message carries the task's own code and text.
     */
    public static final int ERROR_RECORD = 12;
    /**
     * The POST failed or the server answered other than 200.
     */
    public static final int ERROR_UPLOAD = 13;
    /**
     * The download or the local file read failed.
     */
    public static final int ERROR_DOWNLOAD = 14;
    /**
     * The downloaded file lacks the AMR-NB header, or no samples came out of decoding it.
     */
    public static final int ERROR_NOT_AMR = 15;

    /**
     * Voice files are AMR-NB, 8000 Hz, 160 samples (20 ms) a frame.
     */
    private static final int AMR_RATE = 8000;
    /**
     * One 20 ms frame at 8000 Hz; it is also the size of the chunks fed to the player and of the
     * blocks given to the record task.
     */
    private static final int AMR_FRAME_SAMPLES = 160;
    /**
     * A fixed handle name is enough here, because startVoiceRecord lets only one Recording exist
     * at a time.
     */
    private static final String RECORD_ENCODER = "voice_record";
    /**
     * A prefix only: each playback adds System.nanoTime() so that concurrent playbacks get
     * separate decoder handles.
     */
    private static final String PLAY_DECODER = "voice_play";

    private final QuadaTraLib lib;
    /**
     * The running recording, or null.
     */
    private Recording recording;
    /**
     * The player of the playback in progress, or null; playPcm compares it with its own player to
     * learn whether release or a later playback has taken over.
     */
    private AudioPlayerImpl player;

    VoiceFileService(QuadaTraLib lib) {
        this.lib = lib;
    }

    /**
     * Records from the microphone into a new .amr file until stopVoiceRecord.
     */
    public synchronized void startVoiceRecord(final RecordParam recordParam, final RecordCallback callback) {
        if (!lib.isInitialized()) {
            callback.onError(ERROR_NOT_INIT, "voice sdk is not initialized", recordParam);
            return;
        }
        // A second start while one recording runs is refused; the running one is left as it is.
        if (recording != null) {
            callback.onError(ERROR_BUSY, "already recording", recordParam);
            return;
        }
        Context context = CommonLib.getInstance().getContext();
        // The context comes from CommonLib, which init set; the name is the current time in
        // milliseconds.
        File file = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        // The recording captures at the sample size passed to init and is resampled to 8000 Hz
        // later.
        recording = new Recording(file, recordParam, callback, lib.getVoiceParam().getSampleSize());
        recording.start();
    }

    /**
     * Ends the recording, then uploads its file on a thread of its own and hands its url to
     * onFinish.
     */
    public void stopVoiceRecord() {
        final Recording done;
        // Taken out and cleared under the lock, so a racing release or a second stop never stops
        // it twice; the stop itself runs outside the lock because it joins the task thread.
        synchronized (this) {
            done = recording;
            recording = null;
        }
        if (done == null) {
            return;
        }
        // Returns after the task thread has ended and the encoder is closed, so nothing more is
        // encoded and failed no longer changes.
        done.stop();
        // The error callback has already told the caller, so no upload and no onFinish follow.
        if (done.failed) {
            return;
        }
        // The upload blocks on the network, so it runs on its own thread; onFinish and onError are
        // called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = upload(done.file);
                    done.callback.onFinish(new VoiceFileInfo(done.file, url));
                } catch (IOException e) {
                    MLog.e("upload voice file error", e);
                    done.callback.onError(ERROR_UPLOAD, "upload failed: " + e.getMessage(), done.recordParam);
                }
            }
        }, "voice upload").start();
    }

    /**
     * Downloads url to filePath (a cache file when null), decodes its AMR frames and plays them on
     * the stream of the VoiceParam given to init.
     */
    public void startPlayVoiceByUrl(final String url, final String filePath, final PlayCallback callback) {
        if (!lib.isInitialized()) {
            callback.onError(ERROR_NOT_INIT, "voice sdk is not initialized");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download, decode and playback all block, so they run here and not on the
                // caller's thread.
                play(url, filePath, callback);
            }
        }, "voice play").start();
    }

    /**
     * Ends a recording without uploading it, and a playback without onFinish.
     */
    void release() {
        Recording done;
        AudioPlayerImpl current;
        // Both are taken out under one lock, so stopVoiceRecord and playPcm's own finish can't
        // stop them as well.
        synchronized (this) {
            done = recording;
            recording = null;
            current = player;
            player = null;
        }
        if (done != null) {
            // This stop skips the upload, because that only starts from stopVoiceRecord.
            done.stop();
        }
        if (current != null) {
            // playPcm notices within 100 ms that player has changed, and returns without calling
            // onFinish.
            current.stop();
        }
    }

    private void play(String url, String filePath, final PlayCallback callback) {
        byte[] bytes;
        try {
            // With no filePath, a temp file named voice_play*.amr is made in the app cache dir;
            // either way the download overwrites the file's contents.
            File file = filePath != null ? new File(filePath)
                    : File.createTempFile("voice_play", ".amr", CommonLib.getInstance().getContext().getCacheDir());
            download(url, file);
            // The whole file is held in memory for the header check and for the decode.
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            MLog.e("download voice file error", e);
            callback.onError(ERROR_DOWNLOAD, "download failed: " + e.getMessage());
            return;
        }
        byte[] head = AudioConstants.AMR_HEAD;
        // A file shorter than the header, or one with a different first bytes, is refused before
        // any decoding.
        if (bytes.length < head.length || !Arrays.equals(Arrays.copyOf(bytes, head.length), head)) {
            callback.onError(ERROR_NOT_AMR, "not an AMR file");
            return;
        }
        // A file holding the 6-byte header plus 320 bytes gives a 320-byte frames array and a pcm
        // buffer of (320 / 6 + 1) * 160 = 8640 samples.
        byte[] frames = Arrays.copyOfRange(bytes, head.length, bytes.length);
        // The smallest AMR-NB frame that carries sound (SID) takes 6 bytes.
        short[] pcm = new short[(frames.length / 6 + 1) * AMR_FRAME_SAMPLES];
        // Each playback gets its own handle name, so concurrent plays don't share a decoder.
        String decoder = PLAY_DECODER + System.nanoTime();
        CodecManager codecManager = CodecManager.getInstance();
        // Type 0 is AMR-NB in ICodec's numbering.
        codecManager.openDecodeHandler(decoder, 0);
        // One call decodes the whole frames array and returns the number of samples it wrote.
        int samples = codecManager.decode(decoder, frames, pcm);
        // The handle is closed at once, since the decode is done in that single call.
        codecManager.closeDecodeHandler(decoder);
        if (samples <= 0) {
            callback.onError(ERROR_NOT_AMR, "no AMR frames");
            return;
        }
        // Only the decoded samples go to the player: ten 32-byte frames give 10 * 160 = 1600
        // samples, not the 8640 that were allocated.
        playPcm(Arrays.copyOf(pcm, samples), callback);
    }

    private void playPcm(final short[] pcm, final PlayCallback callback) {
        // Opened by the data source once it has handed out every sample; this thread waits on it.
        final CountDownLatch drained = new CountDownLatch(1);
        AudioParam param = new AudioParam();
        // This also sets framesPerBuffer to 8000 * 20 / 1000 = 160.
        param.setSampleSizeInHz(AMR_RATE);
        param.streamType = lib.getVoiceParam().getStreamType();
        final AudioPlayerImpl audioPlayer = new AudioPlayerImpl();
        audioPlayer.setAudioConfig(param);
        audioPlayer.setDataObtain(new AudioDataObtain<short[]>() {
            // Advanced only inside getData, one chunk per call.
            private int offset = 0;

            @Override
            public short[] getData() {
                if (offset >= pcm.length) {
                    // A repeated countDown after the first does nothing, so calls made past the
                    // end only return null again.
                    drained.countDown();
                    return null;
                }
                // The last chunk may be shorter: with 400 samples the chunks are 0–160, 160–320
                // and 320–400, and the next call finds offset 480 and ends.
                short[] chunk = Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + AMR_FRAME_SAMPLES));
                offset += AMR_FRAME_SAMPLES;
                return chunk;
            }
        });
        audioPlayer.setDataListener(new AudioDataCallback() {
            private int played = 0;

            @Override
            public void onData(int type, Object data, int level) {
                // The cast expects short[] blocks. After three 160-sample chunks, played is 480,
                // and onVolume reports 480 / 8000 = 0.06 s.
                played += ((short[]) data).length;
                callback.onVolume(level, played / (float) AMR_RATE);
            }
        });
        audioPlayer.setStatusListener(new AudioStatusCallback() {
            @Override
            public void onStatus(int status, String statusExtraInfo, String userDataObj) {
                // Status 0 means start; other statuses aren't passed on, and onFinish is sent from
                // the end of playPcm.
                if (status == 0) {
                    callback.onStart();
                }
            }
        });
        // Published before start, so release can find and stop this player while it plays.
        synchronized (this) {
            player = audioPlayer;
        }
        audioPlayer.start();
        try {
            // Wakes every 100 ms to see whether this player has been taken away while the source
            // still has data.
            while (!drained.await(100, TimeUnit.MILLISECONDS)) {
                synchronized (this) {
                    // Whoever replaced or cleared player owns it now, so this playback ends here
                    // with no onFinish.
                    if (player != audioPlayer) {
                        return;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and falls through, so a player still owned here is
            // stopped and finished below.
            Thread.currentThread().interrupt();
        }
        boolean stoppedHere;
        synchronized (this) {
            // Decided under the lock, so either release or this thread stops the player, never
            // both.
            stoppedHere = player == audioPlayer;
            if (stoppedHere) {
                player = null;
            }
        }
        if (stoppedHere) {
            // onFinish is called only for a playback that ran to its end here, not for one that
            // release ended.
            audioPlayer.stop();
            callback.onFinish();
        }
    }

    private static String serverAddress() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
    }

    /**
     * POSTs the file to the server's /upload; the server answers the url that serves it.
     */
    private static String upload(File file) throws IOException {
        // The file name is URL-encoded into the query; the body is the whole file.
        URL url = new URL(serverAddress() + "/upload?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "audio/amr");
            // The file is read fully into memory before it is written to the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Files.readAllBytes(file.toPath()));
            }
            // Any answer but 200 becomes an IOException, which stopVoiceRecord reports as
            // ERROR_UPLOAD.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // The trimmed response body is taken as the url of the uploaded file.
                return new String(readAll(in), "UTF-8").trim();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void download(String address, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // A plain GET; an answer other than 200 throws before the file is opened, so the file
            // is left untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                // The whole body is buffered in memory and then written in one go.
                out.write(readAll(in));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream; with a 4096-byte buffer it does not return 0
        // before then.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * One recording: AudioRecordFileTaskImpl at the SDK's sample size, resampled to 8000 Hz and
     * encoded to AMR-NB through CodecManager.
     */
    private class Recording {
        final File file;
        final RecordParam recordParam;
        final RecordCallback callback;
        /**
         * The capture rate, used both for the resample step and to turn sample counts into
         * seconds.
         */
        final int sampleRate;
        /**
         * Written on the task thread by the error callback and read by stopVoiceRecord after the
         * join.
         */
        volatile boolean failed = false;
        /**
         * Touched only inside the data callback.
         */
        private int recordedSamples = 0;
        private final AudioRecordFileTaskImpl task;

        Recording(File file, final RecordParam recordParam, final RecordCallback callback, final int sampleRate) {
            this.file = file;
            this.recordParam = recordParam;
            this.callback = callback;
            this.sampleRate = sampleRate;
            task = new AudioRecordFileTaskImpl() {
                @Override
                protected int resample(short[] src, short[] dest) {
                    // Keeps the mean of each run of sampleRate / 8000 samples.
                    int step = Math.max(1, sampleRate / AMR_RATE);
                    // At 16000 Hz the step is 2, so 320 source samples give 160; at 8000 Hz the
                    // step is 1 and the samples are copied. Leftover samples that don't fill a
                    // whole step are dropped.
                    int count = src.length / step;
                    for (int i = 0; i < count; i++) {
                        int sum = 0;
                        for (int j = 0; j < step; j++) {
                            sum += src[i * step + j];
                        }
                        // Integer division truncates: the pair 100 and 301 gives 200.
                        dest[i] = (short) (sum / step);
                    }
                    return count;
                }
            };
            AudioParam param = new AudioParam();
            // setSampleSizeInHz recomputes framesPerBuffer (320 at 16000 Hz), so the 160 below
            // must be set after this call.
            param.setSampleSizeInHz(sampleRate);
            // The file task takes 160-sample buffers.
            param.framesPerBuffer = AMR_FRAME_SAMPLES;
            task.setAudioParam(param);
            task.setFilePath(file.getAbsolutePath());
            // Uses the handle that start() opens before the task runs.
            task.setAudioDataTransform((pcm, out) -> CodecManager.getInstance().encode(RECORD_ENCODER, pcm, out));
            task.setAudioStatusCallback(new AudioStatusCallback() {
                @Override
                public void onStatus(int status, String statusExtraInfo, String userDataObj) {
                    if (status == 0) {
                        // Status 0 means start; other statuses aren't passed on.
                        callback.onStart(recordParam);
                    }
                }
            });
            task.setAudioErrorCallback(new AudioErrorCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    // Set before the caller hears of the error, so stopVoiceRecord skips the
                    // upload.
                    failed = true;
                    callback.onError(ERROR_RECORD, errorCode + " " + errorMsg, recordParam);
                }
            });
            task.setAudioDataCallback(new AudioDataCallback() {
                @Override
                public void onData(int type, Object data, int level) {
                    // Only type 2, PCM, is counted; encoded blocks are ignored.
                    if (type != 2) {
                        return;
                    }
                    recordedSamples += ((short[]) data).length;
                    // The seconds come from the capture rate: 50 blocks of 160 samples at 8000 Hz
                    // give 8000 / 8000 = 1.0 s.
                    callback.onVolume(level, recordedSamples / (float) sampleRate);
                    VolumeCallback volumeCallback = lib.getVolumeCallback();
                    if (volumeCallback != null) {
                        // Recording has no user id, so an empty one is passed.
                        volumeCallback.onVolumeLevel("", level);
                    }
                }
            });
        }

        void start() {
            // The encoder is opened before the task starts, because the task's transform encodes
            // through it; type 0 is AMR-NB.
            CodecManager.getInstance().openEncodeHandler(RECORD_ENCODER, 0, 20);
            task.start();
        }

        void stop() {
            // The task is joined first, so no encode is in flight when the handle closes.
            task.stop();
            CodecManager.getInstance().closeEncodeHandler(RECORD_ENCODER);
        }
    }
}
