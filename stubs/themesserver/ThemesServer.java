/*
 * Stand-in for the vendor's themes server (no registry serves it): a small HTTP server on 127.0.0.1
 * that answers the paths of KPlusRestClient from a data file (themes.json beside this file) and serves
 * the placeholder icons and screenshots (the PNG files beside it) that its themes list.
 *
 *   GET  /themes/samsung/{page}/{perPage}                the themes in rank order, one page (pages from 1)
 *   GET  /themes/samsung/featured/{page}/{perPage}       the featured themes, one page
 *   GET  /themes/samsung/search/{word}/{page}/{perPage}  the themes with that word in their title
 *        -> {"meta":{"status":200},"response":{"themes":[{guid,title,store_link,rank,featured,icon,screens}]}}
 *   POST /themes/getbundle {"bundle":package}            -> {"status":1} for a theme package it knows, else 0
 *   POST /notification/token/android {"token":t}         -> [{"status":200}] when the token is stored
 *   PUT  /notification/token/android {"old_token":o,"new_token":n} -> [{"status":200}] when n replaces o
 *   GET  /images/{name}.png                              a placeholder image
 *
 * Run: java stubs/themesserver/ThemesServer.java [port] [data file]; the app reaches it through the
 * system property kplus.api.url (http://127.0.0.1:port). Icon and screenshot paths in the data file that
 * start with "/" are answered as URLs on this server.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ThemesServer {

    public static final String DEFAULT_DATA = "stubs/themesserver/themes.json";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer mServer;
    private final File mImageDir;
    private final List<Map<String, Object>> mThemes = new ArrayList<Map<String, Object>>();
    private final Set<String> mBundles = new HashSet<String>();
    private final Set<String> mTokens = new HashSet<String>();

    private ThemesServer(int port, File data) throws IOException {
        Object root = new JsonReader(new String(Files.readAllBytes(data.toPath()), UTF8)).read();
        for (Object o : (List<?>) ((Map<?, ?>) root).get("themes")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> theme = (Map<String, Object>) o;
            mThemes.add(theme);
            if (theme.get("bundle") != null)
                mBundles.add((String) theme.get("bundle"));
        }
        Collections.sort(mThemes, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(((Number) a.get("rank")).longValue(), ((Number) b.get("rank")).longValue());
            }
        });
        mImageDir = data.getAbsoluteFile().getParentFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "application/json", "{\"meta\":{\"status\":500}}".getBytes(UTF8));
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) with the data file stubs/themesserver/themes.json. */
    public static ThemesServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA));
    }

    public static ThemesServer start(int port, File data) throws IOException {
        return new ThemesServer(port, data);
    }

    /** "http://127.0.0.1:port", the value for kplus.api.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        ThemesServer server = start(port, data);
        System.out.println("themes server at " + server.baseUrl() + " with " + data
                + " (run the app with -Dkplus.api.url=" + server.baseUrl() + ")");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // getPath() is decoded; split the raw path so that an encoded "/" stays inside the search word
        String[] p = exchange.getRequestURI().getRawPath().split("/");
        List<String> parts = new ArrayList<String>();
        for (String s : p)
            if (s.length() > 0)
                parts.add(URLDecoder.decode(s, "UTF-8"));
        int n = parts.size();

        if (method.equals("GET") && n == 2 && parts.get(0).equals("images")) {
            String name = parts.get(1);
            File f = new File(mImageDir, name);
            if (name.matches("[A-Za-z0-9_.-]+\\.png") && f.isFile())
                send(exchange, 200, "image/png", Files.readAllBytes(f.toPath()));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
            return;
        }
        if (method.equals("GET") && n >= 4 && parts.get(0).equals("themes") && parts.get(1).equals("samsung")) {
            try {
                int page = Integer.parseInt(parts.get(n - 2));
                int perPage = Integer.parseInt(parts.get(n - 1));
                if (n == 4) {
                    sendThemes(exchange, mThemes, page, perPage);
                    return;
                }
                if (n == 5 && parts.get(2).equals("featured")) {
                    List<Map<String, Object>> featured = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> t : mThemes)
                        if (((Number) t.get("featured")).intValue() == 1)
                            featured.add(t);
                    sendThemes(exchange, featured, page, perPage);
                    return;
                }
                if (n == 6 && parts.get(2).equals("search")) {
                    String word = parts.get(3).toLowerCase(Locale.US);
                    List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> t : mThemes) {
                        for (String w : ((String) t.get("title")).toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
                            if (w.equals(word)) {
                                found.add(t);
                                break;
                            }
                        }
                    }
                    sendThemes(exchange, found, page, perPage);
                    return;
                }
            } catch (NumberFormatException e) {
                // not a page: falls through to 404
            }
        }
        if (method.equals("POST") && n == 2 && parts.get(0).equals("themes") && parts.get(1).equals("getbundle")) {
            Object bundle = readBody(exchange).get("bundle");
            int status = bundle != null && mBundles.contains(bundle) ? 1 : 0;
            sendJson(exchange, 200, "{\"status\":" + status + "}");
            return;
        }
        if (n == 3 && parts.get(0).equals("notification") && parts.get(1).equals("token") && parts.get(2).equals("android")) {
            if (method.equals("POST") || method.equals("PUT")) {
                Map<String, Object> body = readBody(exchange);
                Object token = body.get(method.equals("POST") ? "token" : "new_token");
                int status = 400;
                if (token instanceof String && ((String) token).length() > 0) {
                    synchronized (mTokens) {
                        if (method.equals("PUT"))
                            mTokens.remove(body.get("old_token"));
                        mTokens.add((String) token);
                    }
                    status = 200;
                }
                sendJson(exchange, 200, "[{\"status\":" + status + "}]");
                return;
            }
        }
        sendJson(exchange, 404, "{\"meta\":{\"status\":404}}");
    }

    private void sendThemes(HttpExchange exchange, List<Map<String, Object>> themes, int page, int perPage)
            throws IOException {
        List<Object> out = new ArrayList<Object>();
        int from = Math.max(0, (page - 1) * perPage);
        for (int i = from; perPage > 0 && i < themes.size() && i < from + perPage; i++) {
            Map<String, Object> t = new LinkedHashMap<String, Object>(themes.get(i));
            t.put("icon", url((String) t.get("icon")));
            List<Object> screens = new ArrayList<Object>();
            for (Object s : (List<?>) t.get("screens"))
                screens.add(url((String) s));
            t.put("screens", screens);
            out.add(t);
        }
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        meta.put("status", 200);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("themes", out);
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("meta", meta);
        root.put("response", response);
        StringBuilder sb = new StringBuilder();
        writeJson(sb, root);
        sendJson(exchange, 200, sb.toString());
    }

    private String url(String path) {
        return path.startsWith("/") ? baseUrl() + path : path;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int r; (r = in.read(b)) > 0; )
            buf.write(b, 0, r);
        try {
            Object o = new JsonReader(new String(buf.toByteArray(), UTF8)).read();
            if (o instanceof Map)
                return (Map<String, Object>) o;
        } catch (IllegalArgumentException e) {
            // not JSON: treated as an empty body
        }
        return new LinkedHashMap<String, Object>();
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json", json.getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first)
                    sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0)
                    sb.append(',');
                writeJson(sb, ((List<?>) o).get(i));
            }
            sb.append(']');
        } else if (o instanceof String) {
            String s = (String) o;
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(o);
        }
    }

    /** Reads JSON into Map (objects), List (arrays), String, Long/Double, Boolean and null. */
    private static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object o = value();
            space();
            if (i != s.length())
                throw new IllegalArgumentException("JSON: text after the value at " + i);
            return o;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private char next() {
            if (i >= s.length())
                throw new IllegalArgumentException("JSON: unexpected end");
            return s.charAt(i++);
        }

        private Object value() {
            space();
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    space();
                    if (next() != '"')
                        throw new IllegalArgumentException("JSON: key expected at " + i);
                    String key = string();
                    space();
                    if (next() != ':')
                        throw new IllegalArgumentException("JSON: ':' expected at " + i);
                    m.put(key, value());
                    space();
                    c = next();
                } while (c == ',');
                if (c != '}')
                    throw new IllegalArgumentException("JSON: '}' expected at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    space();
                    c = next();
                } while (c == ',');
                if (c != ']')
                    throw new IllegalArgumentException("JSON: ']' expected at " + i);
                return l;
            }
            if (c == '"')
                return string();
            i--;
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            String num = s.substring(start, i);
            if (num.isEmpty())
                throw new IllegalArgumentException("JSON: value expected at " + i);
            if (num.matches("-?\\d+"))
                return Long.valueOf(num);
            return Double.valueOf(num);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                c = next();
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length())
                            throw new IllegalArgumentException("JSON: bad escape at " + i);
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
