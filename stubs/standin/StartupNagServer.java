/*
 * Stand-in for the maker's server, which can't be had here: a small HTTP server on this machine
 * (localhost, the port that consts.xml's startup_nag names) that answers every GET with a JSON
 * file, stubs/startup_nag.json unless another file is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StartupNagServer {
    public static final int PORT = 8642;
    public static final File MESSAGE = new File("stubs/startup_nag.json");

    /** Starts serving the file; stop the returned server with stop(0). */
    public static HttpServer start(final File json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.readAllBytes(json.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

}
