// Stand-in for the leftover-file-list server that res/raw/url names. It answers the app's GET from
// its own data file, the current list as XML: <lastinlist> with its <lastintag> and the rows to add,
// <expiredlist> with its <expiredtag> and the rows to drop. 304 when the tags the app sends are the
// file's, 500 when the file cannot be read.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each GET reads the data file again, so a test can change the list between requests. A tag
 * missing from the file compares as an empty string, and a tag missing from the query never
 * matches.
 */
public final class RemanentFileServer {

    private final HttpServer http;

    /** Serves url's path on url's host and port from the data file. */
    public RemanentFileServer(URI url, final File data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        http.createContext(url.getPath(), new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    byte[] list = Files.readAllBytes(data.toPath());
                    String xml = new String(list, StandardCharsets.UTF_8);
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    if (tag(xml, "lastintag").equals(query.get("lastintag"))
                            && tag(xml, "expiredtag").equals(query.get("expiredtag"))) {
                        exchange.sendResponseHeaders(304, -1);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                        exchange.sendResponseHeaders(200, list.length);
                        exchange.getResponseBody().write(list);
                    }
                } catch (IOException e) {
                    exchange.sendResponseHeaders(500, -1);
                }
                exchange.close();
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private static String tag(String xml, String name) {
        Matcher value = Pattern.compile("<" + name + ">\\s*(.*?)\\s*</" + name + ">").matcher(xml);
        return value.find() ? value.group(1) : "";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
