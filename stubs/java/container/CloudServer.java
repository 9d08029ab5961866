// Stand-in for the cloud server that the device talks to: a small HTTP server on 127.0.0.1 that
// answers every request 200, saves each body under <data root>/cloud/ and prints a line for each.
package container;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the saved bodies on from the count of files already in the folder, so a restart on the
 * same data root adds names such as "3-POST_svc_config.body" after the earlier ones.
 */
final class CloudServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger count;

    CloudServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        count = new AtomicInteger(folder.list().length);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        String path = exchange.getRequestURI().getPath();
        File saved = new File(folder, count.incrementAndGet() + "-" + exchange.getRequestMethod()
                + path.replaceAll("[^A-Za-z0-9.-]+", "_") + ".body");
        Files.write(saved.toPath(), body.toByteArray());
        System.out.println("cloud: " + exchange.getRequestMethod() + " " + path + " " + body.size() + " bytes -> " + saved);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
