/*
 * Stand-in for the cloud server that RenvoRia.cloud.Client calls (WldServerApi): an HTTP server
 * on 127.0.0.1 that keeps accounts (e-mail, password) and each account's users with their
 * calibrations. Sign-in is a plain stand-in: a known e-mail with its password gets a new token.
 * The token goes back raw in the Authorization header of the user calls. Error codes are the ones
 * Client handles: signup 500 (the account exists); signin 501 (no e-mail or password), 502 (no
 * such account), 504 (wrong password); reset_password 500 (no such account); a missing or unknown
 * token 401. Point Client at it with the setting cloud.url = url().
 */
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import RenvoRia.cloud.model.Account;
import RenvoRia.cloud.model.User;

public class CloudServer {

    /** An account's password and users, by user name. */
    public static class Holder {
        public String password;
        public final Map<String, User> users = new LinkedHashMap<>();

        public Holder(String password) {
            this.password = password;
        }
    }

    public final Map<String, Holder> accounts = new LinkedHashMap<>();
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public boolean print;
    private final Gson gson = new Gson();
    private final HttpServer server;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wld-api/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/wld-api/", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (print) System.out.println("cloud server: " + exchange.getRequestMethod() + " /" + path + " " + body);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Holder holder = token == null ? null : accounts.get(tokens.get(token));
        switch (path) {
            case "signup": {
                Account account = gson.fromJson(body, Account.class);
                if (accounts.containsKey(account.email)) {
                    answer(exchange, 500, "{}");
                } else {
                    accounts.put(account.email, new Holder(account.password));
                    answer(exchange, 200, gson.toJson(new Account(account.email, null, null)));
                }
                return;
            }
            case "signin": {
                Account account = gson.fromJson(body, Account.class);
                if (account.email == null || account.password == null) {
                    answer(exchange, 501, "{}");
                } else if (!accounts.containsKey(account.email)) {
                    answer(exchange, 502, "{}");
                } else if (!accounts.get(account.email).password.equals(account.password)) {
                    answer(exchange, 504, "{}");
                } else {
                    String newToken = UUID.randomUUID().toString();
                    tokens.put(newToken, account.email);
                    answer(exchange, 200, gson.toJson(new Account(account.email, null, newToken)));
                }
                return;
            }
            case "reset_password": {
                Account account = gson.fromJson(body, Account.class);
                Holder known = accounts.get(account.email);
                if (known == null) {
                    answer(exchange, 500, "{}");
                } else {
                    known.password = account.password;
                    answer(exchange, 200, gson.toJson(new Account(account.email, null, null)));
                }
                return;
            }
            default:
                break;
        }
        if (holder == null) {
            answer(exchange, 401, "{}");
        } else if (path.equals("users")) {
            answer(exchange, 200, gson.toJson(new ArrayList<>(holder.users.values())));
        } else if (path.equals("user/save")) {
            User user = gson.fromJson(body, User.class);
            holder.users.put(user.name, user);
            answer(exchange, 200, user.leftCalibration != null ? gson.toJson(user.leftCalibration) : "{}");
        } else if (path.equals("user/delete")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            User removed = holder.users.remove(request.get("user_name").getAsString());
            answer(exchange, removed == null ? 404 : 200, removed == null ? "no such user" : "deleted");
        } else {
            answer(exchange, 404, "{}");
        }
    }

    /** The users kept for an account. */
    public List<User> users(String email) {
        return new ArrayList<>(accounts.get(email).users.values());
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
