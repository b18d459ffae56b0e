/*
 * Serves HTTP on loopback port 8642 with three handlers: sample files read from
 * stubs/server/files, a stats page wrapping a body that tests can change, and a stream that keeps
 * writing silence until the client goes. Handlers run on a cached thread pool, so one endless
 * stream never holds up the other requests. Tests open it with try-with-resources, and close stops
 * it without waiting. Because the port is fixed, only one instance can be open at a time.
 */
package com.miritix.tatiana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * The tests' own server on loopback, at the port the sample arrays name: the sample files of
 * stubs/server/files, a stats page whose body a test sets, and a stream that goes on until its
 * listener leaves.
 */
final class SampleServer implements AutoCloseable {
    static final String BASE = "http://localhost:8642/";

    /**
     * Seven comma-separated fields with the song title last. Volatile because tests change it
     * while pool threads read it.
     */
    volatile String statsBody = "3,1,5,32,4,64,Night tone";
    /**
     * A delay applied before every file reply. The default of 0 means no wait.
     */
    volatile long fileDelayMillis;
    private final HttpServer server;

    SampleServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0);
        server.createContext("/files/", exchange -> {
            try {
                Thread.sleep(fileDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Only the last path segment is kept, so /files/a/b.wav maps to
            // stubs/server/files/b.wav, resolved against the working directory.
            Path file = Paths.get("stubs/server/files", Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                // Any file that does not end in .wav is served as a playlist type.
                send(exchange, 200, file.toString().endsWith(".wav") ? "audio/wav" : "audio/x-mpegurl", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/html", "<html>missing</html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/7.html", exchange -> send(exchange, 200, "text/html",
                ("<html><body>" + statsBody + "</body></html>").getBytes(StandardCharsets.ISO_8859_1)));
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 makes the reply chunked with no set size, so it can go on for as long
            // as the client reads.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The listener left.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends the exact length, so the client knows where the body ends.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
