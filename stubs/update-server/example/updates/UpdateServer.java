// Stand-in for the app's update server (outside this tree): a plain HTTP server on port 80 of this
// machine that serves one package file at /download/obvitia-mobile.apk, the path of the URL that
// SettingsActivity downloads (http://updates.example/download/obvitia-mobile.apk, no port). A run
// points the name updates.example at this machine through the JVM's hosts file
// (jdk.net.hosts.file, set for the tests in the pom).
package example.updates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer implements AutoCloseable {

    private final HttpServer server;
    private final AtomicInteger downloads = new AtomicInteger();

    public UpdateServer(Path apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/download/obvitia-mobile.apk", exchange -> {
            byte[] body = Files.readAllBytes(apk);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            downloads.incrementAndGet();
        });
        server.start();
    }

    /** How many times the file was served. */
    public int downloads() {
        return downloads.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
