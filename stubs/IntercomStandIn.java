// Stand-in for the intercom's REST server, run as a program beside the app (not part of it).
// Serves on 127.0.0.1 port 80 (the app's URL names no port, so it needs root):
// GET /intercom/rest/intercom/groups answers the groups JSON read from GROUPS_FILE when the
// X-BT-instant-access header equals TOKEN, else 401; any other request is printed (method, path,
// query) and answered 200, so that a door URL can be seen arriving.
//   java stubs/IntercomStandIn.java TOKEN GROUPS_FILE
// GROUPS_FILE: {"groups":[{"name":"…","buttons":[{"name":"…","method":"DTMF","tone":"…"},
//   {"name":"…","method":"GET","url":"http://{host}/…?user={user}&password={password}"}]}]}

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class IntercomStandIn {

    public static void main(String[] args) throws IOException {
        String token = args[0];
        byte[] groups = Files.readAllBytes(Path.of(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> answer(exchange, token, groups));
        server.start();
        System.out.println("intercom stand-in serving on http://127.0.0.1/");
    }

    static void answer(HttpExchange exchange, String token, byte[] groups) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = new byte[0];
        int status = 200;
        if ("GET".equals(method) && "/intercom/rest/intercom/groups".equals(path)) {
            if (token.equals(exchange.getRequestHeaders().getFirst("X-BT-instant-access"))) {
                body = groups;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                status = 401;
            }
        } else {
            System.out.println(method + " " + path + (query == null ? "" : "?" + query));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
