/*
 * Stands in for the gallery web service (http://gallery-service.example/v1) and the image host
 * (http://i.imgur.com/), which cannot be reached here. The app's fixed hosts reach this server
 * through the JVM's proxy settings (http.proxyHost/http.proxyPort, see useAsProxy()); requests
 * are routed by path only. Data: pictures.json beside this class ("date" in UNIX seconds).
 *
 *   GET /v1/pictures[?before=T | ?after=T | ?query=Q]   {"pictures":[...]}, <= 5, newest first
 *   GET /v1/picture/T                                   one picture object, 404 if none
 *   GET /ID.jpg, /ID{t,m,l,h}.jpg                       placeholder JPEG in the picture's "color"
 * Anything else is 404.
 */
package galleryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public final class GalleryServer {

    private static final int PAGE = 5;
    private static final Pattern IMAGE_PATH = Pattern.compile("/([A-Za-z0-9]+)\\.jpg");
    private static final String SIZE_LETTERS = "tmlh";
    private static final int[][] SIZES = { { 160, 160 }, { 320, 320 }, { 640, 640 }, { 1024, 768 } };
    private static final int[] FULL_SIZE = { 2048, 1536 };

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, Object>> pictures; // newest first
    private final HttpServer server;

    private GalleryServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        InputStream in = GalleryServer.class.getResourceAsStream("pictures.json");
        if (in == null) {
            throw new IOException("galleryserver/pictures.json is not on the class path");
        }
        try {
            pictures = mapper.readValue(in, new TypeReference<List<Map<String, Object>>>() { });
        } finally {
            in.close();
        }
        Collections.sort(pictures, (a, b) -> Long.compare(date(b), date(a)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gallery-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static GalleryServer start() throws IOException {
        GalleryServer gallery = new GalleryServer();
        gallery.server.start();
        return gallery;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Routes plain-HTTP traffic of this JVM (the app's fixed hosts included) through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    private static long date(Map<String, Object> picture) {
        return ((Number) picture.get("date")).longValue();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Through a proxy the request line holds an absolute URI; getPath() is the same either way.
            String path = exchange.getRequestURI().getPath();
            Matcher image = IMAGE_PATH.matcher(path);
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 404, error("not found"));
            } else if ("/v1/pictures".equals(path)) {
                listPictures(exchange, parseQuery(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/v1/picture/")) {
                Map<String, Object> picture = find("date", path.substring("/v1/picture/".length()));
                sendJson(exchange, picture == null ? 404 : 200, picture == null ? error("no such picture") : picture);
            } else if (image.matches()) {
                sendImage(exchange, image.group(1));
            } else {
                sendJson(exchange, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void listPictures(HttpExchange exchange, Map<String, String> params) throws IOException {
        Predicate<Map<String, Object>> keep;
        boolean closestFirst = false; // after=T wants the 5 closest to T: the oldest of the newer ones
        try {
            if (params.containsKey("query")) {
                String q = params.get("query").toLowerCase(Locale.ROOT);
                keep = p -> contains(p.get("title"), q) || contains(p.get("explanation"), q);
            } else if (params.containsKey("before")) {
                long before = Long.parseLong(params.get("before"));
                keep = p -> date(p) < before;
            } else if (params.containsKey("after")) {
                long after = Long.parseLong(params.get("after"));
                keep = p -> date(p) > after;
                closestFirst = true;
            } else {
                keep = p -> true;
            }
        } catch (NumberFormatException e) {
            sendJson(exchange, 400, error("bad timestamp: " + e.getMessage()));
            return;
        }
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : pictures) {
            if (keep.test(p)) {
                page.add(p);
            }
        }
        int from = closestFirst ? Math.max(0, page.size() - PAGE) : 0;
        sendJson(exchange, 200, Collections.singletonMap("pictures", page.subList(from, Math.min(from + PAGE, page.size()))));
    }

    private static boolean contains(Object text, String lowerQuery) {
        return text != null && text.toString().toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private Map<String, Object> find(String key, Object value) {
        for (Map<String, Object> p : pictures) {
            Object v = p.get(key);
            if (v != null && String.valueOf(v).equals(String.valueOf(value))) {
                return p;
            }
        }
        return null;
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        int[] size = FULL_SIZE;
        Map<String, Object> picture = find("imgur_id", name); // ids may end in a size letter themselves
        int letter = SIZE_LETTERS.indexOf(name.charAt(name.length() - 1));
        if (picture == null && letter >= 0 && name.length() > 1) {
            picture = find("imgur_id", name.substring(0, name.length() - 1));
            size = SIZES[letter];
        }
        if (picture == null) {
            sendJson(exchange, 404, error("no such image"));
            return;
        }
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x10, 0x10, 0x18));
        g.fillRect(0, 0, size[0], size[1]);
        Object color = picture.get("color");
        g.setColor(color == null ? Color.GRAY : Color.decode(color.toString()));
        int d = Math.min(size[0], size[1]) * 3 / 5;
        g.fillOval((size[0] - d) / 2, (size[1] - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Map<String, Object> error(String message) {
        return Collections.<String, Object>singletonMap("error", message);
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", mapper.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
