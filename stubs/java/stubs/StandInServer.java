// Part of the stand-in servers in stubs/ (not a real service): the loopback HTTP server that each
// stand-in starts, handing every request to its serve method.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StandInServer {

    protected volatile PrintStream log;
    private HttpServer server;
    private ExecutorService executor;

    protected synchronized void listen(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        // Binds to loopback only; port 0 lets the system pick one, which port() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    protected abstract void serve(HttpExchange exchange) throws IOException;
}
