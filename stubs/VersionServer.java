/*
 * Stand-in for the version server that CHECK_UPDATE posts to, which can't be had here. It answers
 * a POSTed {"type":"androidAppVersions","packageName":P} with {"version":"<P's version>"} from the
 * table that it was started with, and 404 for a package that it doesn't hold.
 * Run: java stubs/VersionServer.java <port> <package>=<version>...
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionServer {
    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"androidAppVersions\"");
    private static final Pattern PACKAGE = Pattern.compile("\"packageName\"\\s*:\\s*\"([^\"]*)\"");
    /** The bodies of the requests received, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public VersionServer(int port, Map<String, String> versions) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            Matcher packageName = PACKAGE.matcher(body);
            String version = "POST".equals(exchange.getRequestMethod()) && TYPE.matcher(body).find()
                    && packageName.find() ? versions.get(packageName.group(1)) : null;
            if (version == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] answer = ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> versions = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            versions.put(entry[0], entry[1]);
        }
        VersionServer server = new VersionServer(Integer.parseInt(args[0]), versions);
        System.out.println("Version server on http://127.0.0.1:" + server.port() + "/ with " + versions);
    }
}
