/*
 * Stands in for the program's update server (AppSupport.getServerUrl(), libjp.json app.update_server), which is not
 * reachable from here: a small HTTP server that answers GET /f/cms/10/ver.txt (the version check of
 * AppSupport.isUpdateAvailable) with the text of a version file, as text/plain in UTF-8.
 * Start: java -cp target/classes lib.UpdateServer [port, default 8610] [version file, default stubs/ver.txt]
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {

    /** The path the program asks for the newest version text. */
    public static final String VERSION_PATH = "/f/cms/10/ver.txt";

    /**
     * Starts serving the text of versionFile (read on every request) on the loopback address.
     * @param port the port, 0 for any free one (see getAddress().getPort() of the result)
     */
    public static HttpServer start(int port, final File versionFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            try {
                if (!"GET".equals(exchange.getRequestMethod()) || !VERSION_PATH.equals(exchange.getRequestURI().getPath())
                        || !versionFile.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(versionFile.toPath());
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8610;
        File file = new File(args.length > 1 ? args[1] : "stubs/ver.txt").getAbsoluteFile();
        start(port, file);
        System.out.println("update server stand-in on http://127.0.0.1:" + port + VERSION_PATH + " <- " + file);
    }
}
