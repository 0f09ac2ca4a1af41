// Stand-in for the crash-report server: takes the app's multipart POST on 127.0.0.1 and answers
// {"isSuccess": ..., "Info": ...}. A report is taken when it holds the parts statckTace and log as
// zips, deviceInfo as a JSON object and appInfo; the stack traces of the reports taken are kept.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each POST to /feedback/fb2/sendCrash is split into named parts, and the first entry of each zip
 * part is read as text. The checks run in a fixed order, so only the first problem is reported.
 * traces() hands out the live list that the handler adds to.
 */
public final class CrashReportServer {

    private final HttpServer http;
    private final List<String> traces = new CopyOnWriteArrayList<String>();

    public CrashReportServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/feedback/fb2/sendCrash", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, byte[]> parts = parts(exchange);
                String trace = unzip(parts.get("statckTace"));
                String problem = trace == null ? "statckTace is no zip"
                        : unzip(parts.get("log")) == null ? "log is no zip"
                        : !parts.containsKey("appInfo") ? "appInfo is missing"
                        : !isJsonObject(parts.get("deviceInfo")) ? "deviceInfo is no JSON object" : null;
                if (problem == null)
                    traces.add(trace);
                byte[] answer = ("{\"isSuccess\":" + (problem == null) + ",\"Info\":\""
                        + (problem == null ? "received" : problem) + "\"}").getBytes(StandardCharsets.UTF_8);
                // The status is 200 whatever the problem; only isSuccess in the body tells the
                // outcome.
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        http.start();
    }

    /** The text of each stack trace taken. */
    public List<String> traces() {
        return traces;
    }

    public void stop() {
        http.stop(0);
    }

    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Matcher type = Pattern.compile("boundary=([^;]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] boundary = (type.find() ? type.group(1) : "").getBytes(StandardCharsets.ISO_8859_1);
        MultipartStream body = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (boolean more = body.skipPreamble(); more; more = body.readBoundary()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(body.readHeaders());
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            body.readBodyData(data);
            if (name.find())
                parts.put(name.group(1), data.toByteArray());
        }
        return parts;
    }

    private static boolean isJsonObject(byte[] text) {
        if (text == null)
            return false;
        try {
            new JSONObject(new String(text, StandardCharsets.UTF_8));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The text of the zip's first entry, null when it is no zip. */
    private static String unzip(byte[] zip) {
        if (zip == null)
            return null;
        try {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            return in.getNextEntry() == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
