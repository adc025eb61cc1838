package ipecho;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import settings.PrefKeys;

/**
 * Stand-in for the public "what is my IP" services of the app's IP check list: a plain-text HTTP
 * service on loopback that answers each caller with the address its request came from. Start it
 * with {@code IpEcho.start()} before the app reads its list (settings.PrefKeys): it starts once,
 * points the list at itself through PrefKeys.IP_CHECK_URLS_PROPERTY and returns its URL.
 */
public final class IpEcho {
    private static String url;

    private IpEcho() {}

    public static synchronized String start() {
        if (url == null) {
            try {
                url = serve();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty(PrefKeys.IP_CHECK_URLS_PROPERTY, url);
        return url;
    }

    private static String serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Callers are on loopback, so this answers with a loopback address, where public
            // services see the WAN address.
            byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
