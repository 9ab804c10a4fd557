// Stands in for the carrier licence server (MRC) that LicenseCanvas.fetchLicenseResponse asks
// on every check: GET <MRC-Server>uid=<CarrierDeviceId>&cid=<CarrierId>&gid=<Glu-Mrc-Game-Id>&ver=<MIDlet-Version>.
// The caller reads up to 6 bytes of a 200 reply and looks at the first: '0' valid, '1' expired,
// '2' transient, '3' + code. This stand-in always refuses: it answers "1", which the code reads as
// AUTH_STATUS_EXPIRED, so a demo build runs as the demo and a full build shows "Access Denied".
// Run: java stubs/LicenseServer.java [port]   (default 18080, the port of MRC-Server in the JAD)
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("licence stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] reply = "1".getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("licence stand-in: listening on http://127.0.0.1:" + port + "/, answering 1 (expired)");
    }
}
