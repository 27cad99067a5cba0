/*
 * Stand-in for the vendor's themes server (no registry serves it): a small HTTP server on 127.0.0.1
 * that answers the paths of KPlusRestClient from a data file (themes.json beside this file) and serves
 * the placeholder icons and screenshots (the PNG files beside it) that its themes list.
 *
 *   GET  /themes/samsung/{page}/{perPage}                the themes in the file's order, one page (pages from 1)
 *   GET  /themes/samsung/featured/{page}/{perPage}       the featured themes, one page
 *   GET  /themes/samsung/search/{word}/{page}/{perPage}  the themes with that word (percent-encoded) in their title
 *        -> {"meta":{"status":200},"response":{"themes":[the file's theme objects]}}
 *   POST /themes/getbundle {"bundle":package}            -> {"status":1} for a theme package it knows, else 0
 *   POST /notification/token/android {"token":t}         -> [{"status":200}]: t is stored
 *   PUT  /notification/token/android {"old_token":o,"new_token":n} -> [{"status":200}] when n replaces
 *        a stored o, else [{"status":404}]
 *   GET  /images/{name}.png                              a placeholder image
 *
 * Run: java stubs/themesserver/ThemesServer.java [port] [data file]; the app reaches it through the
 * system property kplus.api.url (http://127.0.0.1:port). Image paths "/images/..." in the data file
 * are answered as URLs on this server.
 */
package themesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemesServer {

    private static final String DEFAULT_DATA = "stubs/themesserver/themes.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // a theme of the data file is a flat JSON object: its one array ("screens") holds only strings
    private static final Pattern THEME = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern THEMES_PATH = Pattern.compile("/themes/samsung/(?:(featured)/|search/([^/]+)/)?(\\d+)/(\\d+)");
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/([\\w-]+\\.png)");

    private final HttpServer mServer;
    private final File mDir;
    private final List<String> mThemes = new ArrayList<String>();
    private final Set<String> mTokens = new HashSet<String>();

    private ThemesServer(int port, File data) throws IOException {
        Matcher theme = THEME.matcher(new String(Files.readAllBytes(data.toPath()), UTF8));
        while (theme.find())
            mThemes.add(theme.group());
        mDir = data.getAbsoluteFile().getParentFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) with the data file stubs/themesserver/themes.json. */
    public static ThemesServer start(int port) throws IOException {
        return new ThemesServer(port, new File(DEFAULT_DATA));
    }

    /** "http://127.0.0.1:port", the value for kplus.api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        ThemesServer server = new ThemesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, data);
        System.out.println("themes server at " + server.baseUrl() + " with " + data
                + " (run the app with -Dkplus.api.url=" + server.baseUrl() + ")");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Matcher m;
        if (method.equals("GET") && (m = THEMES_PATH.matcher(path)).matches()) {
            List<String> found = new ArrayList<String>();
            for (String theme : mThemes) {
                if (m.group(1) != null ? "1".equals(field(theme, "featured"))
                        : m.group(2) == null || hasWord(field(theme, "title"), URLDecoder.decode(m.group(2), "UTF-8")))
                    found.add(theme);
            }
            int page = Integer.parseInt(m.group(3)), perPage = Integer.parseInt(m.group(4));
            StringBuilder sb = new StringBuilder("{\"meta\":{\"status\":200},\"response\":{\"themes\":[");
            for (int i = Math.max(0, (page - 1) * perPage); i < found.size() && i < page * perPage; i++) {
                if (sb.charAt(sb.length() - 1) != '[')
                    sb.append(',');
                sb.append(found.get(i).replace("\"/images/", "\"" + baseUrl() + "/images/"));
            }
            send(exchange, 200, "application/json", sb.append("]}}").toString().getBytes(UTF8));
        } else if (method.equals("GET") && (m = IMAGE_PATH.matcher(path)).matches() && new File(mDir, m.group(1)).isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(mDir, m.group(1)).toPath()));
        } else if (method.equals("POST") && path.equals("/themes/getbundle")) {
            String bundle = field(readBody(exchange), "bundle");
            int status = 0;
            for (String theme : mThemes) {
                if (bundle != null && bundle.equals(field(theme, "bundle")))
                    status = 1;
            }
            send(exchange, 200, "application/json", ("{\"status\":" + status + "}").getBytes(UTF8));
        } else if (method.equals("POST") && path.equals("/notification/token/android")) {
            mTokens.add(field(readBody(exchange), "token"));
            send(exchange, 200, "application/json", "[{\"status\":200}]".getBytes(UTF8));
        } else if (method.equals("PUT") && path.equals("/notification/token/android")) {
            String body = readBody(exchange);
            int status = 404;
            if (mTokens.remove(field(body, "old_token"))) {
                mTokens.add(field(body, "new_token"));
                status = 200;
            }
            send(exchange, 200, "application/json", ("[{\"status\":" + status + "}]").getBytes(UTF8));
        } else {
            send(exchange, 404, "application/json", "{\"meta\":{\"status\":404}}".getBytes(UTF8));
        }
    }

    // the value of a field of a flat JSON object: a string's text as written, or a number; null when missing
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static boolean hasWord(String title, String word) {
        for (String w : title.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (w.equals(word.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int r; (r = in.read(b)) > 0; )
            buf.write(b, 0, r);
        return new String(buf.toByteArray(), UTF8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
