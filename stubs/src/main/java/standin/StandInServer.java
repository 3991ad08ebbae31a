/*
 * Stand-in for the servers this SDK talks to, which are not here: the ACM config service, country
 * lookup, song file host and event endpoint, and the Amp server. It is not those services. It
 * listens on 127.0.0.1 and serves a folder: a request for /a/b, whatever its method, answers the
 * file a/b or a/b.json from the folder (POST /getConfig, GET /country, GET /songs/..., GET
 * /config/{key}.json); any other POST (events, Amp observe, decide and error) is answered {}.
 * Every request is printed with its body.
 *
 * Usage: java -cp stubs/target/classes standin.StandInServer <folder> [port, default 8731]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInServer {
    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8731;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
            File file = new File(folder, path);
            if (!file.isFile()) {
                file = new File(folder, path + ".json");
            }
            byte[] reply = file.isFile() ? Files.readAllBytes(file.toPath())
                    : exchange.getRequestMethod().equals("POST") ? "{}".getBytes(StandardCharsets.UTF_8) : null;
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port);
    }
}
