// Stand-in for the SDK portal (sdk-portal.example), which can't be had here. Over HTTPS it
// answers GET /api/sdkversion/get?product=aio with the latest SDK version it was started with.
// Its key, shared with ReferrerServer, is made with keytool during the build (the file that
// -Dstandin.keystore names); a hosts-file setting points sdk-portal.example at 127.0.0.1, and the
// JVM's trust store setting trusts the certificate.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkPortalServer {
    private final HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public SdkPortalServer(int port, final String latestVersion) throws Exception {
        server = ReferrerServer.newHttpsServer(new InetSocketAddress("127.0.0.1", port));
        server.createContext("/api/sdkversion/get", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                if ("product=aio".equals(exchange.getRequestURI().getQuery())) {
                    ReferrerServer.answer(exchange, "{\"code\":\"0000\",\"result\":\"" + latestVersion + "\"}");
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** How many version requests have arrived. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }
}
