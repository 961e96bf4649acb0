/*
 * Stand-in for the funds server, which is not part of this project, on the JDK's HTTP server: keeps
 * wallets and the fund requests it accepts, and answers AppApiCalls with the JSON the app reads.
 * Start: java stubs/FundsServer.java <port> <cus_id>=<closing balance> ...
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class FundsServer {
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public FundsServer(int port, Map<String, String> wallets) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        answer("/getWalletBalance", form -> wallets.containsKey(form.get("cus_id"))
                ? "{\"status\":\"true\",\"result\":[{\"txn_clbal\":\"" + wallets.get(form.get("cus_id")) + "\"}]}"
                : status(false));
        answer("/fundRequest", form -> {
            boolean accepted = wallets.containsKey(form.get("cus_id")) && isPositive(form.get("amount"));
            if (accepted) requests.add(form);
            return status(accepted);
        });
        answer("/checkSameFundRequest", form -> status(requests.stream().anyMatch(r ->
                r.get("cus_id").equals(form.get("cus_id")) && Objects.equals(r.get("req_to"), form.get("to_id"))
                        && r.get("amount").equals(form.get("amount")))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(String path, Function<Map<String, String>, String> reply) {
        server.createContext(path, exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            byte[] body = reply.apply(form).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static boolean isPositive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String status(boolean ok) {
        return "{\"status\":\"" + ok + "\"}";
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> wallets = new HashMap<>();
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            String[] wallet = arg.split("=", 2);
            wallets.put(wallet[0], wallet[1]);
        }
        new FundsServer(Integer.parseInt(args[0]), wallets);
        System.out.println("Funds server on port " + args[0] + ", wallets " + wallets);
    }
}
