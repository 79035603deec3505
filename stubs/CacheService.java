// Stand-in for the remote cache service, which can't be had here. It answers the plugin's two
// presigned-URL calls with a URL on itself, and keeps the entries in memory.
// Run: java stubs/CacheService.java PORT [MAX_ENTRY_BYTES]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheService {
  private static final Map<String, byte[]> entries = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    long maxEntryBytes = args.length > 1 ? Long.parseLong(args[1]) : Long.MAX_VALUE;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/cache/gradle/download", exchange -> presign(exchange, port, -1));
    server.createContext("/cache/gradle/upload", exchange -> presign(exchange, port, maxEntryBytes));
    server.createContext("/entries/", CacheService::transfer);
    server.start();
    System.out.println("cache service stand-in on http://127.0.0.1:" + port + "/");
  }

  /** Answers the URL of the entry for accountId and cacheKey; maxEntryBytes < 0 for a download. */
  private static void presign(HttpExchange exchange, int port, long maxEntryBytes) throws IOException {
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String apiKey = exchange.getRequestHeaders().getFirst("x-api-key");
    if (apiKey == null || apiKey.isEmpty()) {
      respond(exchange, 401, new byte[0]);
    } else if (maxEntryBytes >= 0 && Long.parseLong(query.getOrDefault("size", "0")) > maxEntryBytes) {
      respond(exchange, 413, "entry too large".getBytes(StandardCharsets.UTF_8));
    } else {
      String url = String.format("http://127.0.0.1:%d/entries/%s/%s", port,
          encode(query.getOrDefault("accountId", "")), encode(query.getOrDefault("cacheKey", "")));
      respond(exchange, 200, url.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The presigned URL: GET answers the stored entry, PUT stores the body. */
  private static void transfer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getRawPath();
    if ("PUT".equals(exchange.getRequestMethod())) {
      entries.put(path, exchange.getRequestBody().readAllBytes());
      respond(exchange, 200, new byte[0]);
    } else if ("GET".equals(exchange.getRequestMethod())) {
      byte[] entry = entries.get(path);
      respond(exchange, entry == null ? 404 : 200, entry == null ? new byte[0] : entry);
    } else {
      respond(exchange, 405, new byte[0]);
    }
  }

  private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery == null) {
      return query;
    }
    for (String pair : rawQuery.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return query;
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }
}
