/*
 * Stand-in for the dashboard (stubs/): an HTTP server on a loopback port that records and prints
 * each POST as its path and body, and answers 204.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Dashboard implements AutoCloseable {

    private final HttpServer server;
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    /** Listens on the port, or on a free one for 0. */
    public Dashboard(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            if ("POST".equals(exchange.getRequestMethod())) {
                String post = exchange.getRequestURI().getPath() + " " + body;
                System.out.println("[dashboard got] " + post);
                posts.add(post);
            }
        });
        server.start();
    }

    public URI uri() {
        return URI.create("http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** The next recorded POST as "path body", or null when none arrives within five seconds. */
    public String next() throws InterruptedException {
        return posts.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
