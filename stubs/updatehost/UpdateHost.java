/*
 * Stand-in for the app's update host, which task/AppUpdateCheckTask reads over plain HTTP: a GET of
 * the address in R.string.updateVersionUrl answers the newest version code offered, a decimal
 * number on its first line; the app offers the update when it is higher than its own.
 *
 * Run: java stubs/updatehost/UpdateHost.java <port> [data file]   (the first line printed names the
 * address; then each request is printed as "REQ <method> <path>").
 * Data file lines: "<path> <version code>" (the version offered at that path); # starts a comment.
 * Any other path answers 404.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class UpdateHost {
    public static void main(String[] argv) throws Exception {
        Map<String, String> versions = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(argv.length > 1 ? argv[1] : "stubs/updatehost/update-data.txt"))) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] pair = line.split("\\s+", 2);
                versions.put(pair[0], pair[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(argv[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println("REQ " + exchange.getRequestMethod() + " " + path);
            String version = versions.get(path);
            byte[] body = (version == null ? "not found" : version + "\n").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("update host listening on " + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
    }
}
