/*
 * Streams audio to a speech recognition service over two paired HTTP connections and hands the
 * recognized text to a callback. sendDataAndEndPack is called once per audio piece. A piece with
 * total 0 starts a session: it opens the upload connection, starts a background thread that reads
 * results from the download connection, and sends a parameter pack. Every piece then sends an
 * audio pack, and the piece marked as end also sends a last pack and closes the upload side. Each
 * upload pack is a 4-byte little-endian length followed by a serialized protobuf request; the
 * download side uses the same framing and is split by ByteParser. The upload stream, connection
 * and request id are fields shared across calls, so one instance carries one session at a time,
 * and cancerAsr ends it early.
 */
package com.quadatra.voice.lib.common.baiduAsrV2;

import com.quadatra.voice.lib.common.baidu.AsrResult;
import com.quadatra.voice.lib.common.baidu.Config;
import com.quadatra.voice.lib.common.baidu.Result;
import com.quadatra.voice.lib.http.model.TransmitPiece;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.MLog;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * 百度2.0语音识别类
 */
public class BaiduAsrV2Impl {

    private static final String CUID = "your_own_cuid";

    /**
     * Base timeout in milliseconds, 10 * 1000 = 10000. It is the connect timeout for both
     * connections and the read timeout for the download one; the upload read timeout is six times
     * this, 60000 ms.
     */
    private static final long HTTP_TIME_OUT_DEF = 10 * 1000;

    private static final boolean IS_EARLY_RETURN = false;//早期返回，是否开启

    /**
     * Picks https or http for the default host; it has no effect when the server system property
     * is set.
     */
    private boolean useHttps = true;

    /**
     * Null until the first sendDataAndEndPack call. Each first piece (total 0) creates a new one,
     * used as the id query on both the upload and the download URL, so the server can pair the
     * two connections.
     */
    private String requestId = null;

    /**
     * Upload body stream of the current session. It is null before openConnection succeeds and
     * after closeConnection, and every write checks for that.
     */
    private DataOutputStream outputStream;
    /**
     * Set only while the upload connection's reply is read after the last pack, so that
     * closeConnection can close it.
     */
    private DataInputStream dataInputStream;
    /**
     * Volatile so that a clear made by cancerAsr on another thread is seen by the single read of
     * it after the last pack.
     */
    private volatile HttpURLConnection asrConnection;

    /**
     * 取消语音识别，发送取消包后关闭连接
     */
    public void cancerAsr() {
        // The cancel pack uses the same length-prefixed framing and is sent only if an upload
        // stream is open; the connection is closed either way.
        if (outputStream != null) {
            byte[] data = getCancelPackData();
            try {
                outputStream.write(Util.intToBytes(data.length));
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                MLog.e("IOException error : ", e);
            }
        }
        // requestId is left set, so after a cancel only a piece with total 0 opens a new session;
        // other pieces find outputStream null and send nothing.
        closeConnection();
    }


    /**
     * Parameter block for the start pack: ids and format come from config, while the sample rate
     * is fixed at 16000 and early return follows the constant.
     */
    private StreamApi.ApiParam getParam(Config config) {
        StreamApi.ApiParam.Builder builder = StreamApi.ApiParam.newBuilder();
        builder.setAppid(String.valueOf(config.getAppid()));
        builder.setApikey(config.getApikey());
        builder.setCuid(config.getCuid());
        builder.setTaskId(config.getTaskId());
        builder.setFormat(config.getFormat());
        builder.setSampleRate(16000);
        builder.setEarlyReturn(IS_EARLY_RETURN);
        return builder.build();
    }

    private byte[] getStartPackData(Config config) {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_PARAM);
        builder.setParam(getParam(config));
        return builder.build().toByteArray();
    }

    /**
     * End-of-audio request; it carries an empty cancel block alongside the LAST type.
     */
    private byte[] getLastPackData() {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_LAST);
        builder.setCancel(StreamApi.ApiCancel.newBuilder().build());
        return builder.build().toByteArray();
    }

    private byte[] getCancelPackData() {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_CANCEL);
        builder.setCancel(StreamApi.ApiCancel.newBuilder().build());
        return builder.build().toByteArray();
    }


    /**
     * 语音识别
     */
    public void sendDataAndEndPack(TransmitPiece transmitPiece, String uuid, Config config, HttpRequestCallback<AsrResult> httpRequestCallback) {
        // A new session starts on the first piece (total 0) or when no request id exists yet. In
        // the second case with a non-zero total, no start pack follows, since that pack is sent
        // only for total 0.
        if (requestId == null || transmitPiece.getTotal() == 0) {
            // Two random UUIDs joined into 72 characters, used as the id on both URLs.
            requestId = UUID.randomUUID().toString() + UUID.randomUUID().toString();
            openConnection();
            // Captured before the thread starts so that the fetch thread gets this session's
            // stream even after the field is replaced or cleared.
            final DataOutputStream upload = outputStream;
            // The download side blocks on reads, so it runs on its own thread while this thread
            // keeps writing audio.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchRecognitionResult(httpRequestCallback, upload);
                }
            }).start();
        }

        if (transmitPiece.getTotal() == 0) {//第一包
            MLog.i("sendStartPack");
            if (outputStream != null) {
                byte[] data = getStartPackData(config);
                try {
                    // Frame is a 4-byte little-endian length, then the bytes; e.g. a 300-byte
                    // request (0x012C) is preceded by 2C 01 00 00.
                    outputStream.write(Util.intToBytes(data.length));
                    outputStream.write(data);
                    outputStream.flush();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }
        }


        // Every call sends its piece as a DATA pack, including the first and the last, so the
        // audio comes after the start pack and before the last pack.
        if (outputStream != null) {
            byte[] data = getAudioData(transmitPiece);
            try {
                outputStream.write(Util.intToBytes(data.length));
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                MLog.e("IOException error : ", e);
            }
        }

        if (transmitPiece.getIsEnd() == 1) {
            MLog.i("sendLastPack");
            byte[] data = getLastPackData();
            if (outputStream != null) {
                try {
                    outputStream.write(Util.intToBytes(data.length));
                    outputStream.write(data);
                    outputStream.flush();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }

            // Read once, so a cancerAsr on another thread that clears the field does not reach it.
            HttpURLConnection connection = asrConnection;
            try {
                // getResponseCode waits for the server's reply to the upload request, up to the
                // 60000 ms read timeout; only a 200 reply is read.
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    dataInputStream = new DataInputStream(connection.getInputStream());
                    byte[] bytes = new byte[2048];
                    // A single read of at most 2048 bytes, decoded with the platform charset and
                    // only logged; the recognition result itself arrives on the download thread.
                    int len = dataInputStream.read(bytes);
                    MLog.i("len  : " + len);
                    if (len > 0) {
                        String result = new String(bytes, 0, len);
                        MLog.i("res info : " + result);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This ends the session's upload side; requestId stays set until the next piece with
            // total 0.
            closeConnection();
        }
    }


    private byte[] getAudioData(TransmitPiece transmitPiece) {
        StreamApi.APIRequest.Builder builder = StreamApi.APIRequest.newBuilder();
        builder.setApiReqType(StreamApi.APIReqType.API_REQ_TYPE_DATA);
        StreamApi.ApiData.Builder dataBuilder = StreamApi.ApiData.newBuilder();
        dataBuilder.setLen(transmitPiece.getPiece().length);
        // The whole piece array is copied into the request, and len records its size.
        dataBuilder.setPostData(ByteString.copyFrom(transmitPiece.getPiece(), 0, transmitPiece.getPiece().length));
        builder.setData(dataBuilder.build());
        return builder.build().toByteArray();
    }

    /**
     * Scheme, host and port of another recognition server (e.g. http://localhost:8090) for both
     * connections; unset, the service's own address is used.
     */
    public static final String SERVER_PROPERTY = "baidu.asr.server";

    /**
     * Uses SERVER_PROPERTY or the default host, then appends the path and id; e.g. up true gives
     * /open_asr/up?id= followed by requestId after the scheme and host.
     */
    private String getUrl(boolean up) {
        String server = System.getProperty(SERVER_PROPERTY);
        StringBuilder sb = new StringBuilder();
        if (server != null) {
            sb.append(server);
        } else {
            sb.append("http");
            if (useHttps) {
                sb.append("s");
            }
            sb.append("://vop.baidu.com");
        }
        sb.append("/open_asr/").append(up ? "up" : "down").append("?id=").append(requestId);
        return sb.toString();
    }

    /**
     * Converts a response into the callback's AsrResult. Id, error number as text and message are
     * always copied. Words are set only for a RES response with at least one word, e.g. words a
     * and b give a two-element array; an error response gets no Result object.
     */
    private AsrResult from(StreamApi.APIResponse response) {
        AsrResult result = new AsrResult();
        result.setId(response.getId());
        result.setErr_no(String.valueOf(response.getErrNo()));
        result.setErr_msg(response.getErrMsg());
        if (response.getType() == StreamApi.APIRespType.API_RESP_TYPE_RES) {
            StreamApi.ASRResult asr = response.getResult();
            if (asr.getWordCount() > 0) {
                Result res = new Result();
                String[] words = new String[asr.getWordCount()];
                for (int i = 0; i < asr.getWordCount(); i++) {
                    words[i] = asr.getWord(i);
                }
                res.setWord(words);
                result.setResult(res);
            }
        }
        return result;
    }

    // 建立连接
    private void openConnection() {
        try {
            URL url = new URL(getUrl(true));
            asrConnection = (HttpURLConnection) url.openConnection();
            // Connect timeout is 10000 ms and read timeout 60000 ms; the reply on this connection
            // is read only after the last pack.
            asrConnection.setConnectTimeout((int) HTTP_TIME_OUT_DEF);
            asrConnection.setReadTimeout((int) (HTTP_TIME_OUT_DEF * 6));
            asrConnection.setRequestMethod("POST");
            // Chunk length 0 selects the default chunk size, so the body is streamed as it is
            // written rather than buffered until the end.
            asrConnection.setChunkedStreamingMode(0);
            asrConnection.setDoOutput(true);
            asrConnection.setDoInput(true);
            asrConnection.setUseCaches(false);
            asrConnection.setInstanceFollowRedirects(true);
            asrConnection.setRequestProperty("Content-Type", "application/octet-stream");
            // Getting the output stream connects. If it fails, outputStream stays null and later
            // writes of this session are skipped.
            outputStream = new DataOutputStream(asrConnection.getOutputStream());
        } catch (ProtocolException e) {
            MLog.e("ProtocolException error : ", e);
        } catch (MalformedURLException e) {
            MLog.e("MalformedURLException error : ", e);
        } catch (IOException e) {
            MLog.e("IOException error : ", e);
        }
    }


    // close HttpURLConnection
    private void closeConnection() {
        // Closes the input, the output and then the connection, and clears each field so that
        // later calls see no open session.
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataInputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (asrConnection != null) {
            asrConnection.disconnect();
            asrConnection = null;
        }
    }

    // send request to THE ASR DOWNSTREAM interface to fetch transcription result.
    private void fetchRecognitionResult(HttpRequestCallback<AsrResult> httpRequestCallback, DataOutputStream upload) {
        HttpURLConnection connection = null;
        DataInputStream inputStream = null;

        try {
            URL url = new URL(getUrl(false));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout((int) HTTP_TIME_OUT_DEF);
            // Read timeout is 10000 ms, so 10 s with no data at all ends the read with an
            // IOException and onError.
            connection.setReadTimeout((int) HTTP_TIME_OUT_DEF);
            connection.setRequestMethod("POST");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/text");
            // Nothing is written to the body; getResponseCode sends the request and waits for the
            // reply.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = new DataInputStream(connection.getInputStream());
                byte[] bytes = new byte[2048];
                int len;
                AsrResult asrResult;
                // One parser per connection, since it keeps a partial pack or header across reads.
                ByteParser byteParser = new ByteParser();

                do {
                    len = inputStream.read(bytes);
                    if (len > 0) {
                        // A chunk may hold several packs or only part of one; readAll returns only
                        // the packs completed by this chunk.
                        List<byte[]> packs = byteParser.readAll(bytes, 0, len);
                        for (byte[] pack : packs) {
                            StreamApi.APIResponse apiResponse = StreamApi.APIResponse.parseFrom(pack);

                            // Only logs. Its return value is ignored, and it throws on an unknown
                            // type, which the catch-all below turns into onError.
                            ResponsePrinter.print(apiResponse, "result");

                            // A final result or a non-zero error goes to the callback; middle
                            // results, heartbeats and the LAST response are only logged.
                            if (apiResponse.getType() == StreamApi.APIRespType.API_RESP_TYPE_RES || (apiResponse.hasErrNo() && apiResponse.getErrNo() != 0)) {
                                if (apiResponse.hasErrNo() && apiResponse.getErrNo() != 0) {
                                    MLog.i("asr error, err_no: " + apiResponse.getErrNo() + "; err_msg: " + apiResponse.getErrMsg() + " ; id:" + apiResponse.getId());
                                }
                                asrResult = from(apiResponse);
                                if (httpRequestCallback != null) {
                                    httpRequestCallback.onResult(asrResult);
                                }
                                // break leaves only the loop over this chunk's packs; reading
                                // continues until the server ends the stream and read returns -1.
                                break;
                            }
                        }
                    }
                } while (len >= 0);

            } else {
                if (httpRequestCallback != null) {
                    // On a non-200 reply, onError gets the status code; this second
                    // getResponseCode returns the code already received.
                    httpRequestCallback.onError(new Exception("fetchRecognitionResult error, responseCode " + connection.getResponseCode()));
                }

            }
        } catch (ProtocolException e) {
            MLog.e("ProtocolException error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult ProtocolException error "));
            }
        } catch (MalformedURLException e) {
            MLog.e("MalformedURLException error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult MalformedURLException error "));
            }
        } catch (IOException e) {
            MLog.e("IOException error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult IOException error "));
            }
        } catch (Exception e) {
            MLog.e("Exception error : ", e);
            if (httpRequestCallback != null) {
                httpRequestCallback.onError(new Exception("fetchRecognitionResult Exception error "));
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }

            // This also closes its own session's upload stream from this thread. The field stays
            // with the uploading thread, whose later writes fail with a logged IOException.
            if (upload != null) {
                try {
                    upload.close();
                } catch (IOException e) {
                    MLog.e("IOException error : ", e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
            MLog.i("fetchRecognitionResult finish");
        }
    }
}
