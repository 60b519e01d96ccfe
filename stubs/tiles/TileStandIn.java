// Stand-in for the map tile server (a renderer is not rebuilt here): it serves one plain
// 256x256 PNG, the same for every /z/x/y.png, and prints each tile it serves.
// By hand: java stubs/tiles/TileStandIn.java 8090  (then -Dnotfallinfo.tiles.url=http://127.0.0.1:8090/)

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class TileStandIn {
    public final AtomicInteger served = new AtomicInteger();
    private final HttpServer server;
    private final byte[] png;

    public TileStandIn(int port) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(0xE8, 0xF0, 0xE0));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path gets the same tile with status 200, including paths that are not /z/x/y.png
        // and coordinates no zoom level has. A real tile server gives each coordinate its own
        // image and answers such requests with an error.
        server.createContext("/", exchange -> {
            System.out.println("[tiles] " + exchange.getRequestURI().getPath());
            served.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public TileStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TileStandIn tiles = new TileStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090).start();
        System.out.println("Tile stand-in on http://127.0.0.1:" + tiles.port() + "/");
    }
}
