// Stand-in for Sentry's server (not reachable here): listens on 127.0.0.1 at the port in
// engine.properties, keeps each event that the SDK's envelopes carry and each feedback POST.
package enginestub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public final class SentryServer implements AutoCloseable {
    public final List<JSONObject> events = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();
    public final List<Headers> feedbackHeaders = new ArrayList<>();
    private final HttpServer server;

    public SentryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Engine.intSetting("sentryPort")), 0);
        server.createContext("/api/", this::envelope);
        server.createContext("/feedback", exchange -> {
            synchronized (this) {
                feedback.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                feedbackHeaders.add(exchange.getRequestHeaders());
                notifyAll();
            }
            answer(exchange);
        });
        server.start();
    }

    private void envelope(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        InputStream in = new ByteArrayInputStream(body);
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        // An envelope is a header line, then for each item a header line and a payload line.
        String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        synchronized (this) {
            try {
                for (int i = 1; i + 1 < lines.length; i += 2)
                    if ("event".equals(new JSONObject(lines[i]).optString("type"))) events.add(new JSONObject(lines[i + 1]));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            notifyAll();
        }
        answer(exchange);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, ok.length);
        exchange.getResponseBody().write(ok);
        exchange.close();
    }

    /** Waits up to ten seconds until at least count events or feedback posts have come. */
    public synchronized <T> List<T> await(List<T> received, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < count && System.currentTimeMillis() < end) wait(100);
        return new ArrayList<>(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
