package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The server stand-in's start (the app's servers cannot be had here): one process, one store
 * seeded from a data file, the IM server on the given port, the OA API (with the map calls), the
 * face server and the client-IP service on theirs, the identity service on the HTTP port.
 * Arguments: imPort httpPort oaPort facePort ipPort [seedFile, default stubs/server/seed.json].
 */
public class Main {
    private static final Map<Integer, HttpServer> HTTP = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int imPort = Integer.parseInt(args[0]);
        int httpPort = Integer.parseInt(args[1]);
        int oaPort = Integer.parseInt(args[2]);
        int facePort = Integer.parseInt(args[3]);
        int ipPort = Integer.parseInt(args[4]);
        Store store = Store.load(Paths.get(args.length > 5 ? args[5] : "stubs/server/seed.json"));
        new ImServer(store).start(imPort);
        System.out.println("IM server stand-in listening on port " + imPort);
        new OaHttp(store).register(http(oaPort), http(ipPort));
        new FaceHttp().register(http(facePort), http(httpPort));
        System.out.println("OA API on port " + oaPort + ", face server on " + facePort + ", client IP on " + ipPort + ", identity service on " + httpPort);
    }

    /** The HTTP server on the port (made and started on first use); handlers are registered on it as contexts. */
    public static synchronized HttpServer http(int port) throws IOException {
        HttpServer server = HTTP.get(port);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            HTTP.put(port, server);
        }
        return server;
    }
}
