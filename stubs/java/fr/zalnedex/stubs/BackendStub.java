// Stand-in for the vendor's sign-in backend, which can't be had here: a small working
// /Token/CreateToken on 127.0.0.1 that checks stubs/users.csv and signs JWTs with java-jwt.
package fr.zalnedex.stubs;

import fr.zalnedex.EllohaJsBridge;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {

    /** The brand that the app's own names carry, as in its claim isXxx3000 and its page titles. */
    public static final String BRAND = EllohaJsBridge.class.getSimpleName().replace("JsBridge", "");

    private static final Algorithm SIGNER = Algorithm.HMAC256(UUID.randomUUID().toString());

    private final HttpServer server;

    /** Starts the stand-in on a free port of 127.0.0.1. */
    public BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Token/CreateToken", this::createToken);
        server.start();
    }

    /** The address to give LoginActivity through the system property fr.zalnedex.backend. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Token/CreateToken";
    }

    public void stop() {
        server.stop(0);
    }

    private void createToken(HttpExchange exchange) throws IOException {
        int status = 401;
        String answer = "{\"message\":\"Invalid user name or password\"}";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String line : Files.readAllLines(Paths.get("stubs", "users.csv"), StandardCharsets.UTF_8)) {
                String[] user = line.split(";");
                if (line.startsWith("#") || user.length < 5) continue;
                if (user[0].equalsIgnoreCase(request.optString("userName")) && user[1].equals(request.optString("password"))) {
                    String accessToken = JWT.create().withSubject(user[0]).withClaim("idOi", user[2])
                            .withClaim("is" + BRAND + "3000", user[3]).withClaim("MobileApp", user[4]).sign(SIGNER);
                    answer = new JSONObject().put("accessToken", accessToken)
                            .put("refreshToken", UUID.randomUUID().toString()).toString();
                    status = 200;
                    break;
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = "{\"message\":\"The body is not a JSON object\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
