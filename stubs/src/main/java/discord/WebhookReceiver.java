// Stand-in for Discord's webhook (see README): listens on a loopback port, prints each POST body and answers 204.
package discord;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class WebhookReceiver {
    /** The bodies received, in order. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public WebhookReceiver(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                bodies.add(body);
                System.out.println(body);
            }
            // Any request gets 204 here; Discord rejects a malformed payload with 400.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Usage: java -cp bukkit-standin.jar discord.WebhookReceiver PORT */
    public static void main(String[] args) throws IOException {
        new WebhookReceiver(Integer.parseInt(args[0]));
    }
}
