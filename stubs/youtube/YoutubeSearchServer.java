// Stand-in for the YouTube Data API v3 search, which these machines cannot reach: a small HTTP
// server on 127.0.0.1 over catalogue.txt beside this file. YoutubeActivity reaches it through the
// system property youtube.api (see baseUrl()).
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Unlike the real search endpoint, which rejects a request without a valid API key, ranks results
 * by relevance and pages them, this one reads only q and ignores every other parameter. It lists
 * every catalogue entry whose title contains all query words, ignoring case, in catalogue order.
 */
public class YoutubeSearchServer {
    static final String CATALOGUE = "stubs/youtube/catalogue.txt";
    final HttpServer mServer;
    // Each entry: kind, id, title.
    final List<String[]> mCatalogue = new ArrayList<>();

    public YoutubeSearchServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] entry = line.split(",", 3);
                mCatalogue.add(new String[]{entry[0].trim(), entry[1].trim(), entry[2].trim()});
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/youtube/v3/search", this::search);
        mServer.createContext("/thumbnails/", this::thumbnail);
        mServer.start();
    }

    /** The value for the system property youtube.api. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/youtube/v3/";
    }

    public void stop() {
        mServer.stop(0);
    }

    void search(HttpExchange exchange) throws IOException {
        String q = "";
        for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
            if (parameter.startsWith("q=")) {
                q = URLDecoder.decode(parameter.substring(2), "UTF-8");
            }
        }
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray items = new JSONArray();
        try {
            for (String[] entry : mCatalogue) {
                if (holdsAll(entry[2].toLowerCase(Locale.ROOT), words)) {
                    JSONObject id = new JSONObject().put("kind", entry[0]);
                    id.put(entry[0].equals("youtube#video") ? "videoId" : "channelId", entry[1]);
                    String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/thumbnails/" + entry[1] + ".png";
                    JSONObject thumbnails = new JSONObject().put("default", new JSONObject().put("url", url));
                    items.put(new JSONObject().put("id", id)
                            .put("snippet", new JSONObject().put("title", entry[2]).put("thumbnails", thumbnails)));
                }
            }
            // The real response also carries kind, etag and pageInfo. This one holds only items.
            reply(exchange, "application/json", new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static boolean holdsAll(String title, String[] words) {
        for (String word : words) {
            if (!title.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** A 120x90 PNG of one solid colour; each catalogue entry has its own hue. */
    void thumbnail(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        for (int i = 0; i < mCatalogue.size(); i++) {
            if (mCatalogue.get(i)[1].equals(id)) {
                BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
                int rgb = java.awt.Color.HSBtoRGB(i / (float) mCatalogue.size(), 0.8f, 0.9f);
                for (int y = 0; y < 90; y++) {
                    for (int x = 0; x < 120; x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                reply(exchange, "image/png", png.toByteArray());
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
