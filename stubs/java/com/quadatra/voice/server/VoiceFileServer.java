/*
 * Stand-in for the voice file server (the real one can't be had): POST /upload?name=F stores the
 * body and answers the url that serves it, GET /voice/<id>/F serves what was stored, anything
 * else is 404. Files are kept in memory. Run it with
 *   java -cp target/classes com.quadatra.voice.server.VoiceFileServer [port]
 * and point the SDK at it with -Dquadatra.voice.server=http://localhost:<port>.
 */
package com.quadatra.voice.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceFileServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public VoiceFileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/voice/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The address to give the SDK, e.g. http://localhost:8765.
     */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, new byte[0]);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String name = query != null && query.startsWith("name=")
                ? URLDecoder.decode(query.substring(5), "UTF-8").replaceAll("[^A-Za-z0-9._-]", "_") : "voice.amr";
        String path = "/voice/" + ids.incrementAndGet() + "/" + name;
        files.put(path, readAll(exchange.getRequestBody()));
        answer(exchange, 200, (address() + path).getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getPath());
        if (file == null) {
            answer(exchange, 404, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/amr");
            answer(exchange, 200, file);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        VoiceFileServer server = new VoiceFileServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.start();
        System.out.println("voice file server at " + server.address());
    }
}
