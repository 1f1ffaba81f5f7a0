package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The server stand-in's start (the app's servers cannot be had here): one process, one store
 * seeded from a data file, the IM server on the given port, the chat server's HTTP side and the
 * identity service on the HTTP port, and the OA API (with the map calls), the face server and the
 * client-IP service on theirs.
 * Arguments: imPort httpPort [seedFile, default stubs/server/seed.json [oaPort facePort ipPort,
 * default 7300 8000 8090, the ports the app uses on the httpUrl host]].
 */
public class Main {
    private static final Map<Integer, HttpServer> HTTP = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int imPort = Integer.parseInt(args[0]);
        int httpPort = Integer.parseInt(args[1]);
        Path seed = Paths.get(args.length > 2 ? args[2] : "stubs/server/seed.json");
        Store store = Store.load(seed);
        ImServer im = new ImServer(store);
        im.start(imPort);
        System.out.println("IM server stand-in listening on port " + imPort);
        new ChatHttp(store, im, seed.toAbsolutePath().getParent().resolve("clause")).register(http(httpPort));
        System.out.println("Chat HTTP server stand-in listening on port " + httpPort);
        int oaPort = args.length > 5 ? Integer.parseInt(args[3]) : 7300;
        int facePort = args.length > 5 ? Integer.parseInt(args[4]) : 8000;
        int ipPort = args.length > 5 ? Integer.parseInt(args[5]) : 8090;
        new OaHttp(store, seed.toAbsolutePath().getParent().resolve("app")).register(http(oaPort), http(ipPort));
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
