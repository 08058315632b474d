/*
 * Runs a JDK HttpServer on the loopback address at a port the system picks, for tests that point
 * the framework's HTTP jobs at host(). Each answer call registers a handler that records every
 * request it serves into the shared requests list and then replies with the given status and body.
 * Requests are added from the server's own thread, so readers should lock on the list too. Call
 * stop when done.
 */
package com.qualavik.appframework;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A server on 127.0.0.1 for the framework's HTTP jobs: it answers each path with a fixed body and
 * keeps what it was sent.
 */
public class LocalServer {
    public static class Request {
        public String method, path, query, contentType, body;
    }

    public final List<Request> requests = new ArrayList<>();
    final HttpServer server;

    public LocalServer() throws Exception {
        // Port 0 lets the system choose a free port, so the address must be read through host()
        // after construction rather than assumed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void answer(String path, final int status, final String body) {
        // HttpServer matches contexts by path prefix, so answering "/a" also serves "/a/b";
        // request.path records the path that was actually asked for.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                Request request = new Request();
                request.method = exchange.getRequestMethod();
                request.path = exchange.getRequestURI().getPath();
                request.query = exchange.getRequestURI().getQuery();
                request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                ByteArrayOutputStream sent = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                InputStream in = exchange.getRequestBody();
                while ((n = in.read(buffer)) > 0)
                    sent.write(buffer, 0, n);
                request.body = sent.toString("UTF-8");
                synchronized (requests) {
                    requests.add(request);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // An empty body gives length 0, which HttpServer sends as a chunked body rather
                // than no body; closing the stream below is what ends the response.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
    }

    public void stop() {
        server.stop(0);
    }
}
