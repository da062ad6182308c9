// Stand-in for the payment server, which cannot be had here; for development and tests only.
// Start: java stubs/PaymentServer.java USERNAME PASSWORD [PORT]; it accepts only those credentials.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class PaymentServer {
    public static void main(String[] args) throws IOException {
        String authorization = "Basic " + Base64.getEncoder().encodeToString((args[0] + ":" + args[1]).getBytes());
        List<String> modes = List.of("card", "bank_transfer", "mobile_wallet");
        // Each order's request by its payment page token, with the mode it was paid by.
        Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 2 ? Integer.parseInt(args[2]) : 8642), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes());
            Map<String, String> request = new HashMap<>(), order = orders.get(path.replace("/pay/", ""));
            Matcher field = Pattern.compile("\"(\\w+)\":\"?([^\",}]*)").matcher(body);
            while (field.find()) request.put(field.group(1), field.group(2));
            String mode = body.replace("mode=", ""), reply = "{}";
            int status = 200;
            if (path.startsWith("/pay/")) {
                if (order == null || !body.isEmpty() && !modes.contains(mode)) {
                    status = 404;
                } else if (body.isEmpty()) {
                    reply = "<h1>Pay " + order.get("amount") + " " + order.get("currency") + "</h1><form method=post>";
                    for (String each : modes) reply += "<button name=mode value=" + each + ">" + each + "</button>";
                } else {
                    order.put("mode", mode);
                    reply = "Paid<script>alert('success')</script>";
                }
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.equals("/payment-url")) {
                String token = UUID.randomUUID().toString();
                orders.put(token, request);
                reply = "{\"payment_url\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/pay/" + token + "\"}";
            } else {
                mode = orders.values().stream().filter(o -> o.get("merchant_id").equals(request.get("merchant_id")) && o.get("order_id").equals(request.get("order_id")))
                        .map(o -> o.get("mode")).filter(Objects::nonNull).findFirst().orElse(null);
                reply = mode == null ? "{\"status\":\"not paid\"}" : "{\"status\":\"paid\",\"mode\":\"" + mode + "\"}";
            }
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://localhost:" + server.getAddress().getPort());
    }
}
