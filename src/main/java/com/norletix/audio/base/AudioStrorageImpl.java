/*
 * Stores recorded bytes in a single file. enable(true) and setFilePath must come before open,
 * which deletes any existing file, creates a new one and opens a stream and its channel. Both
 * write methods append data, and close closes the stream and drops it. On failure the error
 * callback receives code 0 for create, 1 for the stream, or 2 for write or close, unless the
 * current thread is interrupted. Writes are skipped silently when no stream is open or the thread
 * is interrupted.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.IAudioStrorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 音频录音保存，存储具体实现
 * 1.文件名
 * 2.字节流
 */

public class AudioStrorageImpl implements IAudioStrorage {

    protected AudioErrorCallback errorCallback;
    private FileOutputStream outputStream;
    private FileChannel fileChannel;
    /**
     * Must be set when open runs with enabled true, because File with a null path throws
     * NullPointerException.
     */
    private String filePath;
    private File file; // 文件
    /**
     * Starts false, so open does nothing until enable(true) is called.
     */
    private boolean enabled = false; // 是否开启了录制。

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public void enable(boolean flag) {
        this.enabled = flag;
    }

    @Override
    public void open() {
        // 如果开启了录音
        if (enabled) {
            file = new File(filePath);
            // Deleting first makes every recording start from an empty file.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("createNewFile问题异常 ", e);
                    errorCallback.onError(0, "create audio file error");
                }
                // Returns with no stream open, so later writes and close do nothing.
                return;
            }

            try {
                outputStream = new FileOutputStream(file);
                // The channel belongs to the stream; closing the stream also closes the channel.
                fileChannel = outputStream.getChannel();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("FileOutputStream问题异常 ", e);
                    errorCallback.onError(1, "create audio file outstream error");
                }
            }
        }
    }

    @Override
    public void close() {

        // Without an open stream this does nothing, so repeated close calls are harmless.
        if (outputStream != null) {
            try {
                outputStream.close();
                // Fields are cleared only after a successful close; if close throws, they keep
                // their values.
                outputStream = null;
                fileChannel = null;
                MLog.i("保存录音文件：" + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("close异常 ", e);
                    errorCallback.onError(2, "close outstream error");
                }
            }
        }
    }

    @Override
    public void write(byte[] data) {
        if (outputStream != null && data != null) {
            // Data passed in on an interrupted thread is dropped without an error.
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    outputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    // After a failed write the stream is closed, so later writes are skipped once
                    // that close succeeds.
                    close();
                    if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                        MLog.e("write error ", e);
                        errorCallback.onError(2, "write data error");
                    }
                }
            }
        }
    }

    @Override
    public void write(ByteBuffer byteBuffer) {
        if (fileChannel != null) {
            try {
                while (fileChannel.write(byteBuffer) != 0 && !Thread.currentThread().isInterrupted()) ;
            } catch (IOException e) {
                e.printStackTrace();
                close();
                if (errorCallback != null && !Thread.currentThread().isInterrupted()) {
                    MLog.e("write error ", e);
                    errorCallback.onError(2, "write data error");
                }
            }
        }
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

}
