package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stub server for local runs and tests: it replaces both servers the app talks to, the app backend
 * (AppApi: /api/ and the uploaded files under /files/) and the chat service (ChatApi: /im/), with
 * their state in memory (Store). It listens on a loopback address only.
 *
 *   java -cp … stubserver.StubServer --host 127.0.0.1 --port 8765
 */
public class StubServer {

    public final Store store = new Store();
    private final String host;
    private final int port;
    private HttpServer server;
    private ExecutorService pool;

    public StubServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void start() throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (!address.getAddress().isLoopbackAddress()) throw new IOException("not a loopback address: " + host);
        server = HttpServer.create(address, 0);
        AppApi app = new AppApi(store);
        server.createContext("/api/", app);
        server.createContext("/files/", app);
        server.createContext("/im/", new ChatApi(store));
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.start();
        store.baseUrl = "http://" + host + ":" + server.getAddress().getPort();
        System.out.println("[stub-server] listening on " + store.baseUrl);
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws IOException {
        String host = "127.0.0.1";
        int port = 8765;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--host".equals(args[i])) host = args[i + 1];
            else if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
            else throw new IllegalArgumentException("usage: StubServer [--host 127.0.0.1] [--port 8765]");
        }
        new StubServer(host, port).start();
    }
}
