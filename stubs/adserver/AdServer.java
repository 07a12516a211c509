package adserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the ad server, which cannot be had here (tests and the example only): a JDK
 * HttpServer on 127.0.0.1 at a free port. GET /config answers the config it is given;
 * GET /ads?widget_type=T answers the offers it is given for T with their counts per offer type,
 * and 404 for a type it has no offers for. It keeps the path and query of every request.
 */
public class AdServer {

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String config;
    private final JSONObject offersByWidgetType;
    private final HttpServer server;

    /**
     * @param config the config JSON to serve
     * @param offersByWidgetType JSON: for each widget type, an array of offers
     */
    public AdServer(String config, String offersByWidgetType) throws IOException, JSONException {
        this.config = config;
        this.offersByWidgetType = new JSONObject(offersByWidgetType);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Uri request = Uri.parse(exchange.getRequestURI().toString());
        requests.add(request.toString());
        String body = null;
        if (request.getPath().equals("/config")) {
            body = config;
        } else if (request.getPath().equals("/ads")) {
            JSONArray offers = offersByWidgetType.optJSONArray(request.getQueryParameter("widget_type"));
            if (offers != null) {
                body = ads(offers);
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ads(JSONArray offers) {
        try {
            JSONObject counts = new JSONObject();
            for (int i = 0; i < offers.length(); i++) {
                String type = offers.getJSONObject(i).getString("type");
                counts.put(type, counts.optInt(type) + 1);
            }
            return new JSONObject().put("offers", offers).put("counts", counts).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
