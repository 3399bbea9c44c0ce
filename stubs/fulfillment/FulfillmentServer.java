// Stand-in for the fulfillment server: a small working replacement on 127.0.0.1 that serves the JSON files kept in DIR
// (GET appconfig, consent, products) and checks delivery reports against the catalog (POST delivered?productId=&mibId=).
// Run it without a build: java stubs/fulfillment/FulfillmentServer.java PORT DIR
package fulfillment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FulfillmentServer {
    /** The deliveries taken, as their queries. */
    public static final List<String> deliveries = new ArrayList<>();

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if ("POST".equals(exchange.getRequestMethod()) && "delivered".equals(name)) {
                String query = exchange.getRequestURI().getQuery();
                boolean known = inCatalog(Files.readString(dir.resolve("products.json")), param(query, "productId"), param(query, "mibId"));
                if (known) {
                    deliveries.add(query);
                }
                answer(exchange, known ? 200 : 404, "");
            } else if ("GET".equals(exchange.getRequestMethod()) && Files.isRegularFile(dir.resolve(name + ".json"))) {
                answer(exchange, 200, Files.readString(dir.resolve(name + ".json")));
            } else {
                answer(exchange, 404, "");
            }
        });
        server.start();
        return server;
    }

    static boolean inCatalog(String products, String productId, String mibId) {
        Matcher product = Pattern.compile("\\{[^}]*}").matcher(products);
        while (product.find()) {
            String entry = product.group();
            if (entry.matches("(?s).*\"id\"\\s*:\\s*" + Pattern.quote(productId) + "\\b.*")
                    && entry.matches("(?s).*\"mibId\"\\s*:\\s*" + Pattern.quote(mibId) + "\\b.*")) {
                return true;
            }
        }
        return false;
    }

    static String param(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Fulfillment server stand-in on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}
