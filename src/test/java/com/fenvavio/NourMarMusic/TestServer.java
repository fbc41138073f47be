/*
 * Runs a real HTTP server on a free loopback port for tests: one handler chooses a response by
 * path, url builds addresses on that port, and close frees any request still held on the latch
 * before stopping the server.
 */
package com.fenvavio.NourMarMusic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * A small HTTP server on 127.0.0.1: /song.mp3 is audio, /page.mp3 an HTML page, /slow.mp3 sends
 * 2 MiB, waits for {@link #release}, then sends 1 MiB more; anything else is a 404.
 */
final class TestServer implements AutoCloseable {

    static final byte[] SONG = "ID3 a short song".getBytes();

    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/song.mp3") || path.equals("/page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
                // /page.mp3 sends the same bytes as /song.mp3; only the Content-Type differs.
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 3 MiB is announced (3 << 20), but only 2 MiB are sent until the
                // latch opens, then 1 MiB more.
                exchange.sendResponseHeaders(200, 3 << 20);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[2 << 20]);
                // The flush pushes the first 2 MiB to the client before the handler blocks in
                // await.
                body.flush();
                try {
                    release.await();
                    body.write(new byte[1 << 20]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            } else {
                // A length of -1 tells HttpServer that there is no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counting down first lets a handler blocked in await finish; stop(0) does not wait for
        // open exchanges.
        release.countDown();
        server.stop(0);
    }
}
