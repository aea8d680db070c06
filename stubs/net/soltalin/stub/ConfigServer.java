package net.soltalin.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the SoltaLin config service (BuildConfig.CONFIG_API_URL, which can't be reached here): an HTTP server
 * on 127.0.0.1 at a free port. It answers GET /get/config?adunit=&lt;MAX placement&gt; from {@link #AD_UNITS}: 200 with
 * {"adUnitId":"&lt;Google ad unit id&gt;"} for a placement it knows, 404 for any other. Point ConfigFetcher at it with
 * the system property soltalin.config.url = {@link #url()}.
 */
public final class ConfigServer implements AutoCloseable {

    /** The MAX placements it knows and the Google ad unit of each; the last one's unit gets no fill from Google. */
    public static final Map<String, String> AD_UNITS = Map.of(
            "msm3_banner", "ca-app-pub-0000000000000000/1000000001",
            "msm3_mrec", "ca-app-pub-0000000000000000/1000000002",
            "msm3_interstitial", "ca-app-pub-0000000000000000/1000000003",
            "msm3_rewarded", "ca-app-pub-0000000000000000/1000000004",
            "msm3_native", "ca-app-pub-0000000000000000/1000000005",
            "msm3_unfilled", "ca-app-pub-0000000000000000/nofill");

    private final HttpServer server;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get/config", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String placement = query != null && query.startsWith("adunit=")
                    ? URLDecoder.decode(query.substring("adunit=".length()), StandardCharsets.UTF_8) : null;
            String unit = placement == null ? null : AD_UNITS.get(placement);
            byte[] body = (unit == null ? "{}" : "{\"adUnitId\":\"" + unit + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(unit == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The config URL to give ConfigFetcher. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/get/config";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
