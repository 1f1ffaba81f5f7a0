package server;

import java.nio.file.Paths;

/**
 * The server stand-in's start (the app's servers cannot be had here): one process, one store
 * seeded from a data file, the IM server on the given port.
 * Arguments: imPort [seedFile, default stubs/server/seed.json].
 */
public class Main {
    public static void main(String[] args) throws Exception {
        int imPort = Integer.parseInt(args[0]);
        Store store = Store.load(Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        new ImServer(store).start(imPort);
        System.out.println("IM server stand-in listening on port " + imPort);
    }
}
