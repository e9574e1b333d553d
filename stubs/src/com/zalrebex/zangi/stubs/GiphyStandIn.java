// Stand-in for the GIF search service that the giphy SDK (com.giphy.sdk:core, GPHApiClient) calls,
// which can't be reached here. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver)
// with the SDK's search, trending and GIF-by-id paths; it holds a few GIFs (solid-colour images it
// makes itself, each with its tags), answers a search with the GIFs whose tags hold every word of
// the query, a page at a time, and serves the GIF files. The setting "giphy.server" (a system
// property, a base URL) names it; serverUrl() starts it and sets the setting when it is absent.
package com.zalrebex.zangi.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class GiphyStandIn {
    public static final String SETTING = "giphy.server";

    private static GiphyStandIn instance;

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, Gif> gifs = new LinkedHashMap<>();

    private static final class Gif {
        final String id;
        final List<String> tags;
        final int width;
        final int height;
        final byte[] image;

        Gif(String id, Color color, int width, int height, String... tags) {
            this.id = id;
            this.tags = Arrays.asList(tags);
            this.width = width;
            this.height = height;
            BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    picture.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "gif", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            this.image = out.toByteArray();
        }
    }

    private GiphyStandIn() throws IOException {
        hold(new Gif("cat1", Color.ORANGE, 80, 60, "cat", "funny"));
        hold(new Gif("cat2", Color.GRAY, 60, 60, "cat", "sleep"));
        hold(new Gif("dog1", new Color(0x8B4513), 80, 50, "dog", "funny"));
        hold(new Gif("hello1", Color.BLUE, 90, 60, "hello", "wave"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(null);
        Thread starter = new Thread(server::start, "GiphyStandIn");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void hold(Gif gif) {
        gifs.put(gif.id, gif);
    }

    /** The service's base URL: the setting, or this stand-in started on a free port of 127.0.0.1. */
    public static synchronized String serverUrl() {
        String url = System.getProperty(SETTING);
        if (url == null || url.isEmpty()) {
            if (instance == null) {
                try {
                    instance = new GiphyStandIn();
                } catch (IOException e) {
                    throw new IllegalStateException("giphy stand-in did not start", e);
                }
            }
            url = "http://127.0.0.1:" + instance.server.getAddress().getPort();
            System.setProperty(SETTING, url);
        }
        return url;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int status = 200;
        byte[] out;
        String type = "application/json";
        if (path.startsWith("/media/") && gifs.containsKey(path.substring(7, path.lastIndexOf('.')).replace("_s", ""))) {
            out = gifs.get(path.substring(7, path.lastIndexOf('.')).replace("_s", "")).image;
            type = "image/gif";
        } else if (p.get("api_key") == null) {
            status = 401;
            out = json.writeValueAsBytes(meta(401, "No API key found in request."));
        } else if (path.equals("/v1/gifs/search") || path.equals("/v1/gifs/trending")) {
            List<Gif> found = new ArrayList<>();
            String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            for (Gif gif : gifs.values()) {
                // Trending filters by q here just as search does, while the Giphy trending
                // endpoint has no q parameter.
                if (q.isEmpty() || gif.tags.containsAll(Arrays.asList(q.split("\\s+")))) found.add(gif);
            }
            int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
            int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 25;
            List<Object> data = new ArrayList<>();
            for (int i = offset; i < found.size() && i < offset + limit; i++) data.add(media(found.get(i)));
            Map<String, Object> r = meta(200, "OK");
            r.put("data", data);
            Map<String, Object> pagination = new LinkedHashMap<>();
            pagination.put("total_count", found.size());
            pagination.put("count", data.size());
            pagination.put("offset", offset);
            r.put("pagination", pagination);
            out = json.writeValueAsBytes(r);
        } else if (path.startsWith("/v1/gifs/") && gifs.containsKey(path.substring(9))) {
            Map<String, Object> r = meta(200, "OK");
            r.put("data", media(gifs.get(path.substring(9))));
            out = json.writeValueAsBytes(r);
        } else {
            status = 404;
            out = json.writeValueAsBytes(meta(404, "Not Found"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> media(Gif gif) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + gif.id;
        Map<String, Object> images = new LinkedHashMap<>();
        // Only the downsized and downsized_still renditions are given, while the Giphy API returns
        // many more (original, fixed_height and others).
        images.put("downsized", image(base + ".gif", gif));
        images.put("downsized_still", image(base + "_s.gif", gif));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "gif");
        m.put("id", gif.id);
        m.put("title", String.join(" ", gif.tags));
        m.put("images", images);
        return m;
    }

    private static Map<String, Object> image(String url, Gif gif) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("url", url);
        i.put("width", String.valueOf(gif.width));
        i.put("height", String.valueOf(gif.height));
        i.put("size", String.valueOf(gif.image.length));
        return i;
    }

    private static Map<String, Object> meta(int status, String msg) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("status", status);
        meta.put("msg", msg);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("meta", meta);
        return r;
    }
}
