// Stands in for the upgrade (purchase) server that GameScreen.GetInfo asks when a demo player
// buys the game: GET <Glu-Demo-Activation-Purchase-URL>type=mrc|non_mrc&gid=<Glu-Mrc-Game-Id>[&phNo=<digits>]
// (built by GameScreen.buildUrl). The caller reads up to 6 bytes of a 200 reply and looks at the
// first: '0' is success, '1' is failure. This stand-in always answers unpaid: it answers "1",
// which the code reads as failure (the Glu-Demo-Upgrade-Phone-Number-Fail screen).
// Run: java stubs/UpgradeServer.java [port]   (default 18081, the port of the purchase URL in the JAD)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpgradeServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("upgrade stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] reply = "1".getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("upgrade stand-in: listening on http://127.0.0.1:" + port + "/, answering 1 (unpaid)");
    }
}
