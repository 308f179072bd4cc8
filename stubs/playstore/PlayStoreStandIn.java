// Stands in for the Play Store's web pages, which these machines cannot reach. It serves the
// pages the app's analyzers read, built from a data file (apps.tsv beside this file):
//   /store/apps/details?hl=L&id=P    an app's page with its category link, 404 for unlisted apps
//   /store/apps/category/GAME?hl=L   the category menu: the Games link and the GAME_ and APP_ links
// By hand: java stubs/playstore/PlayStoreStandIn.java [port] [data file]; then point the app at it
// with the system property playstore.url=http://127.0.0.1:PORT.
package playstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayStoreStandIn {
    private static final String CATEGORY_LINK = "/store/apps/category/";

    /** Data lines: package, category code, category label, and the language the label is for, if any. */
    private final List<String[]> apps = new ArrayList<>();

    private PlayStoreStandIn(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                apps.add(line.split("\t"));
            }
        }
    }

    /** Starts serving on loopback; port 0 takes a free one (server.getAddress().getPort()). */
    public static HttpServer start(int port, Path data) throws IOException {
        PlayStoreStandIn store = new PlayStoreStandIn(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/", store::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/playstore/apps.tsv"));
        System.out.println("playstore.url=http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String hl = query.getOrDefault("hl", "");
        String path = exchange.getRequestURI().getPath();
        String page = null;
        if (path.equals("/store/apps/details")) {
            String[] app = find(0, query.get("id"), hl);
            if (app != null) {
                page = "<div><a itemprop=\"genre\" href=\"https://play.google.com" + CATEGORY_LINK + app[1] + "\">"
                        + escape(app[2]) + "</a></div>";
            }
        } else if (path.equals(CATEGORY_LINK + "GAME")) {
            page = menu(hl);
        }
        byte[] body = (page == null ? "Not found" : "<html><body>" + page + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The category menu: the Games link, then a link for each GAME_ and APP_ category. */
    private String menu(String hl) {
        String[] games = find(1, "GAME", hl);
        StringBuilder menu = new StringBuilder(link("GAME", games == null ? "Games" : games[2]));
        Set<String> codes = new LinkedHashSet<>();
        for (String[] app : apps) {
            if (app[1].startsWith("GAME_") || app[1].startsWith("APP_")) {
                codes.add(app[1]);
            }
        }
        for (String code : codes) {
            menu.append("\n<li>").append(link(code, find(1, code, hl)[2])).append("</li>");
        }
        return menu.toString();
    }

    /** The line whose column equals value, in the language hl where one is given for it. */
    private String[] find(int column, String value, String hl) {
        String[] found = null;
        for (String[] app : apps) {
            if (app[column].equals(value)) {
                if (app.length > 3 && app[3].equals(hl)) {
                    return app;
                }
                if (app.length <= 3 && found == null) {
                    found = app;
                }
            }
        }
        return found;
    }

    private static String link(String code, String label) {
        return "<a href=\"" + CATEGORY_LINK + code + "\" title=\"" + escape(label) + "\">" + escape(label) + "</a>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
