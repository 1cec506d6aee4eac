/*
 * Stands in for the ad feed server that CommercialsHelper.getJson reads (the real one is not to be
 * had). It serves, on loopback only, the ads feed in the shape getJson reads -- {"apps": [{"name",
 * "link", "images": [{"url"}]}]} -- the PNG images the feed names, and a small page for each app's
 * link. Every URL in the feed points back at this server. One entry is named like this app, which
 * the client must skip.
 *
 * Run: java com.melsavel.android.iamhere.stubs.AdsServer 8088
 * then start the app with -Diamhere.ads.url=http://127.0.0.1:8088/ads.json
 */
package com.melsavel.android.iamhere.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class AdsServer {

    /** Name, link slug and colour of each image of every advertised app. */
    private static final Object[][] APPS = {
            {"I am here", "i-am-here", new Color[]{Color.RED}},
            {"Tide Tables", "tide-tables", new Color[]{Color.BLUE, Color.CYAN}},
            {"Trail Notes", "trail-notes", new Color[]{Color.GREEN}},
    };

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        AdsServer adsServer = new AdsServer();
        adsServer.start(port);
        System.out.println("Ads feed on http://127.0.0.1:" + adsServer.getPort() + "/ads.json");
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port, see getPort()). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads.json", this::serveFeed);
        server.createContext("/images/", this::serveImage);
        server.createContext("/apps/", this::serveAppPage);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The feed; its URLs use the address the client reached this server by. */
    private void serveFeed(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        StringBuilder json = new StringBuilder("{\"apps\":[");
        for (int a = 0; a < APPS.length; a++) {
            Color[] colors = (Color[]) APPS[a][2];
            if (a > 0) json.append(',');
            json.append("{\"name\":\"").append(APPS[a][0])
                    .append("\",\"link\":\"").append(base).append("/apps/").append(APPS[a][1])
                    .append("\",\"images\":[");
            for (int i = 0; i < colors.length; i++) {
                if (i > 0) json.append(',');
                json.append("{\"url\":\"").append(base).append("/images/")
                        .append(APPS[a][1]).append('-').append(i).append(".png\"}");
            }
            json.append("]}");
        }
        json.append("]}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /images/<slug>-<index>.png: a banner of the image's solid colour. */
    private void serveImage(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/images/".length());
        for (Object[] app : APPS) {
            Color[] colors = (Color[]) app[2];
            for (int i = 0; i < colors.length; i++) {
                if (file.equals(app[1] + "-" + i + ".png")) {
                    send(exchange, 200, "image/png", png(colors[i]));
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    /** /apps/<slug>: the page an ad's link opens. */
    private void serveAppPage(HttpExchange exchange) throws IOException {
        String slug = exchange.getRequestURI().getPath().substring("/apps/".length());
        for (Object[] app : APPS) {
            if (slug.equals(app[1])) {
                String html = "<html><body><h1>" + app[0] + "</h1></body></html>";
                send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "text/plain", "no such app".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
