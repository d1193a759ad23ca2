/*
 * Stand-in for the app's update server and content server: serves the files under a folder as
 * static files over HTTP on 127.0.0.1, so that runs and tests never reach the addresses that the
 * app names. Run it with: java stubs/server/StaticFileServer.java stubs/www 9000
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StaticFileServer {

    private final HttpServer server;

    /** Serves root on 127.0.0.1 at port, or at a free port when port is 0. */
    public StaticFileServer(File root, int port) throws IOException {
        File base = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(base, exchange));
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File base, HttpExchange exchange) throws IOException {
        File file = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StaticFileServer server = new StaticFileServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.address());
    }
}
