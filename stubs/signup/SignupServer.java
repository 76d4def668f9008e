/*
 * Stand-in for the sign-up server that helpers.PostEmail posts registrations to; the real one
 * can't be had here. It listens on this machine, keeps each sign-up (name and e-mail), prints it,
 * and lists what it keeps on a GET.
 * Start: java stubs/signup/SignupServer.java [port]   (default 8080, path /signup)
 */
package signup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignupServer {

    private final List<String> signups = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SignupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/signup", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String name = "", email = "";
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("name")) name = value;
                if (kv[0].equals("email")) email = value;
            }
            if (email.isEmpty()) {
                status = 400;
            } else {
                signups.add(name + " <" + email + ">");
                System.out.println("Signed up: " + name + " <" + email + ">");
            }
        }
        byte[] body = (String.join("\n", signups) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SignupServer stub = new SignupServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sign-up stand-in listening on http://localhost:" + stub.getPort() + "/signup");
    }
}
