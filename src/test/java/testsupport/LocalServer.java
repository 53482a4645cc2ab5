package testsupport;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A small HTTP server on 127.0.0.1 for tests: serves given bodies and keeps each request. */
public final class LocalServer implements AutoCloseable {
    public static final class Request {
        public final String method;
        public final String uri;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String uri, Headers headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    /**
     * Synchronized because handler threads add to it while the test thread reads it.
     */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LocalServer() throws IOException {
        this(0);
    }

    public LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    public String authority() {
        int port = server.getAddress().getPort();
        return port == 80 ? "127.0.0.1" : "127.0.0.1:" + port;
    }

    public String url(String path) {
        return "http://" + authority() + path;
    }

    /**
     * Answers requests under path with code and body after delayMillis, with headers as name/value
     * pairs; a "Transfer-Encoding" pair sends the body chunked, with no length.
     */
    public LocalServer serve(String path, int code, byte[] body, long delayMillis, String... headers) {
        // HttpServer sends here each request whose path starts with path; serving the same path
        // twice throws.
        server.createContext(path, exchange -> {
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
            try {
                // The delay comes after the request is recorded, so a test can see the request
                // while its response is still held back.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            boolean chunked = java.util.Arrays.asList(headers).contains("Transfer-Encoding");
            // A length of -1 sends no body, 0 sends it chunked, and any other value is a fixed
            // length: HEAD or an empty body gives -1, and "tracked" unchunked gives 7.
            exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : chunked ? 0 : body.length);
            if (!head) exchange.getResponseBody().write(body);
            exchange.close();
        });
        return this;
    }

    public LocalServer serve(String path, String body) {
        // Code 200, the body as UTF-8, no delay and no extra headers.
        return serve(path, 200, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
