// Stand-in for the licence server (apirest.Route): it refuses every activation. Not app code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * POST {base}activar answers {"respuesta":"error","activate":false,"activaciones":0,"message":..};
 * POST {base}desactivar answers that nothing is active. Point the app at it with the "Route"
 * preferences key "url" = url().
 */
public class LicenseServer {
    public static final String REFUSAL = "Código de activación no válido.";
    private HttpServer server;

    public LicenseServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/licencia/activar", x -> answer(x,
                "{\"respuesta\":\"error\",\"activate\":false,\"activaciones\":0,\"message\":\"" + REFUSAL + "\"}"));
        server.createContext("/licencia/desactivar", x -> answer(x,
                "{\"respuesta\":\"error\",\"activate\":false,\"message\":\"No hay activación para este código.\"}"));
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + getPort() + "/licencia/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange x, String json) throws IOException {
        x.getRequestBody().readAllBytes();
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
