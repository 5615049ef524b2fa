/*
 * Stand-in for the streaming speech recognition service (the real one can't be had, and nothing
 * served recognizes speech). It speaks BaiduAsrV2Impl's protocol: POST /open_asr/up?id=X carries
 * APIRequest frames (a 4-byte little-endian length, then the message): a parameter pack, audio
 * packs and a last pack; POST /open_asr/down?id=X streams APIResponse frames the same way. After
 * the last pack it sends a final result whose word tells what it received (the audio's format,
 * bytes and seconds at 16 kHz, 16 bits), then a last response. With no audio, or an upload that
 * ends before its last pack, the down stream gets an error (a non-zero err_no and an err_msg). A
 * cancel pack ends the session with a last response and no words, and its id goes to cancelled.
 * Run it with
 *   java -cp target/classes:<protobuf-java jar> com.quadatra.voice.server.AsrServer [port]
 * and point BaiduAsrV2Impl at it with -Dbaidu.asr.server=http://localhost:<port>.
 */
package com.quadatra.voice.server;

import com.quadatra.voice.lib.common.baiduAsrV2.StreamApi;
import com.quadatra.voice.lib.common.baiduAsrV2.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsrServer {
    public static final int ERR_NO_AUDIO = 3001;
    public static final int ERR_UPLOAD_CUT = 3002;

    private final HttpServer server;
    private final Map<String, BlockingQueue<StreamApi.APIResponse>> sessions = new ConcurrentHashMap<>();
    public final BlockingQueue<String> cancelled = new LinkedBlockingQueue<>();

    public AsrServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/open_asr/up", this::up);
        server.createContext("/open_asr/down", this::down);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /**
     * The address to give BaiduAsrV2Impl, e.g. http://localhost:8090.
     */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private BlockingQueue<StreamApi.APIResponse> session(HttpExchange exchange) {
        return sessions.computeIfAbsent(id(exchange), k -> new LinkedBlockingQueue<>());
    }

    private static String id(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.startsWith("id=") ? query.substring(3) : "";
    }

    private void up(HttpExchange exchange) throws IOException {
        BlockingQueue<StreamApi.APIResponse> responses = session(exchange);
        String id = id(exchange);
        String format = "pcm";
        long bytes = 0;
        boolean last = false;
        boolean cancel = false;
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            while (!last) {
                byte[] length = new byte[4];
                in.readFully(length);
                byte[] body = new byte[Util.bytesToInt(length)];
                in.readFully(body);
                StreamApi.APIRequest request = StreamApi.APIRequest.parseFrom(body);
                switch (request.getApiReqType()) {
                    case API_REQ_TYPE_PARAM:
                        format = request.getParam().getFormat();
                        break;
                    case API_REQ_TYPE_DATA:
                        bytes += request.getData().getPostData().size();
                        break;
                    case API_REQ_TYPE_CANCEL:
                        cancel = true;
                        last = true;
                        break;
                    default:
                        last = true;
                        break;
                }
            }
        } catch (EOFException e) {
            responses.add(error(id, ERR_UPLOAD_CUT, "audio stream ended before its last pack"));
            exchange.close();
            return;
        } catch (IOException e) {
            responses.add(error(id, ERR_UPLOAD_CUT, "audio stream broken: " + e.getMessage()));
            exchange.close();
            return;
        }
        if (cancel) {
            cancelled.add(id);
            responses.add(StreamApi.APIResponse.newBuilder().setType(StreamApi.APIRespType.API_RESP_TYPE_LAST).setId(id).setErrNo(0).build());
        } else if (bytes == 0) {
            responses.add(error(id, ERR_NO_AUDIO, "no audio received"));
        } else {
            String word = format + " audio, " + bytes + " bytes, " + String.format("%.2f", bytes / 32000.0) + " s";
            responses.add(StreamApi.APIResponse.newBuilder().setType(StreamApi.APIRespType.API_RESP_TYPE_RES).setId(id)
                    .setErrNo(0).setResult(StreamApi.ASRResult.newBuilder().addWord(word)).build());
            responses.add(StreamApi.APIResponse.newBuilder().setType(StreamApi.APIRespType.API_RESP_TYPE_LAST).setId(id).setErrNo(0).build());
        }
        byte[] ok = "ok".getBytes();
        exchange.sendResponseHeaders(200, ok.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(ok);
        }
    }

    private static StreamApi.APIResponse error(String id, int errNo, String errMsg) {
        return StreamApi.APIResponse.newBuilder().setType(StreamApi.APIRespType.API_RESP_TYPE_LAST).setId(id)
                .setErrNo(errNo).setErrMsg(errMsg).build();
    }

    private void down(HttpExchange exchange) throws IOException {
        BlockingQueue<StreamApi.APIResponse> responses = session(exchange);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                StreamApi.APIResponse response = responses.poll(60, TimeUnit.SECONDS);
                if (response == null) {
                    break;
                }
                byte[] body = response.toByteArray();
                out.write(Util.intToBytes(body.length));
                out.write(body);
                out.flush();
                if (response.getType() == StreamApi.APIRespType.API_RESP_TYPE_LAST) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sessions.remove(id(exchange));
        }
    }

    public static void main(String[] args) throws IOException {
        AsrServer server = new AsrServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("speech recognition server at " + server.address());
    }
}
