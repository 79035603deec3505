/*
 * Drives the build cache service that HarnessBuildCacheServiceFactory builds from a Cache, against
 * a local JDK HttpServer that serves both the presign calls and the presigned transfer URL they
 * return. Every exchange is recorded in requests, so tests can assert the exact order, URIs and
 * auth headers of calls. The presignStatus and transferStatus fields force a failure at either
 * step. Because entries keeps PUT bodies keyed by path, a store followed by a load through the
 * same server round-trips.
 */
package io.harness.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.harness.Cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.logging.LogLevel;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The service as Gradle builds it through the factory, against an in-test cache service whose
 * presigned URLs point back at itself.
 */
class HarnessBuildCacheServiceTest {
  /**
   * One recorded exchange; apiKey and bearerToken hold the x-api-key and X-Harness-Token header
   * values, or null when the header was not sent.
   */
  record Request(String method, String uri, String apiKey, String bearerToken) {}

  /**
   * Concurrent collections, because server handler threads write while the test thread reads.
   */
  private final List<Request> requests = new CopyOnWriteArrayList<>();
  private final Map<String, byte[]> entries = new ConcurrentHashMap<>();
  private HttpServer server;
  private String base;
  /**
   * Status the presign context answers; its body is still the transfer URL, so 413 simulates a
   * refusal without other changes.
   */
  private int presignStatus = 200;
  /** When set, the presigned URL answers this status instead of serving the entries. */
  private int transferStatus = 0;

  @BeforeEach
  void startServer() throws IOException {
    // Port 0 binds any free port, so base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Serves both the download and upload presign paths alike, ignoring method and accountId, and
    // answers base/entries/<cacheKey> taken from the raw query.
    server.createContext("/svc/cache/gradle/", exchange -> {
      Matcher key = Pattern.compile("cacheKey=([^&]*)").matcher(exchange.getRequestURI().getRawQuery());
      key.find();
      respond(exchange, presignStatus, (base + "/entries/" + key.group(1)).getBytes(StandardCharsets.UTF_8));
    });
    // A nonzero transferStatus overrides everything; otherwise PUT stores the body and any other
    // method reads it back, giving 404 when absent.
    server.createContext("/entries/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (transferStatus != 0) {
        respond(exchange, transferStatus, new byte[0]);
      } else if ("PUT".equals(exchange.getRequestMethod())) {
        entries.put(path, exchange.getRequestBody().readAllBytes());
        respond(exchange, 200, new byte[0]);
      } else {
        byte[] entry = entries.get(path);
        respond(exchange, entry == null ? 404 : 200, entry == null ? new byte[0] : entry);
      }
    });
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
        exchange.getRequestHeaders().getFirst("x-api-key"), exchange.getRequestHeaders().getFirst("X-Harness-Token")));
    // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of
    // unknown length.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Fixed account "acct" and token "tok" make the expected URIs and headers predictable; the
   * Describer is a mock whose calls are ignored.
   */
  private BuildCacheService service(String endpoint) {
    Cache cache = new Cache();
    cache.setAccountId("acct");
    cache.setToken("tok");
    cache.setEndpoint(endpoint);
    return new HarnessBuildCacheServiceFactory().createBuildCacheService(cache, mock(BuildCacheServiceFactory.Describer.class));
  }

  /**
   * Only toString is stubbed, so the cacheKey values in the asserted URIs show that the service
   * takes the key from toString.
   */
  private static BuildCacheKey key(String hash) {
    BuildCacheKey key = mock(BuildCacheKey.class);
    when(key.toString()).thenReturn(hash);
    return key;
  }

  /** Refuses a second write, as Gradle's entry writer does. */
  private static BuildCacheEntryWriter writer(byte[] content, long size) {
    return new BuildCacheEntryWriter() {
      private boolean written;

      @Override
      public void writeTo(OutputStream output) throws IOException {
        if (written) {
          throw new IllegalStateException("Build cache entry has already been stored");
        }
        written = true;
        output.write(content);
      }

      // Reports the given size regardless of content, so a test can declare 1 GiB while writing
      // one byte.
      @Override
      public long getSize() {
        return size;
      }
    };
  }

  /**
   * Copies the entry into a buffer inside the reader callback; returns its bytes on a hit and null
   * on a miss.
   */
  private byte[] load(BuildCacheService service, String hash) {
    ByteArrayOutputStream loaded = new ByteArrayOutputStream();
    return service.load(key(hash), input -> input.transferTo(loaded)) ? loaded.toByteArray() : null;
  }

  @Test
  void loadFetchesTheEntryFromItsPresignedUrl() {
    byte[] entry = "entry".getBytes(StandardCharsets.UTF_8);
    entries.put("/entries/k1", entry);

    assertArrayEquals(entry, load(service(base + "/svc/"), "k1"));

    // Exactly two calls: the presign request carrying the token as x-api-key and an empty
    // X-Harness-Token, then the transfer GET with no auth headers.
    assertEquals(List.of(
        new Request("GET", "/svc/cache/gradle/download?accountId=acct&cacheKey=k1", "tok", ""),
        new Request("GET", "/entries/k1", null, null)), requests);
  }

  @Test
  void loadTakesAMissingEntryOrAnErrorAtThePresignedUrlAsAMiss() {
    BuildCacheService service = service(base + "/svc/");
    // Nothing is stored yet, so the transfer GET answers 404; the 500 that follows must also come
    // back as a miss rather than an exception.
    assertNull(load(service, "k1"));
    transferStatus = 500;
    assertNull(load(service, "k1"));
  }

  @Test
  void endpointWithoutTrailingSlashResolvesUnderItsPath() {
    // Without the trailing slash the path is still kept, giving /svc/cache/... rather than
    // replacing the svc segment.
    load(service(base + "/svc"), "k1");
    assertEquals("/svc/cache/gradle/download?accountId=acct&cacheKey=k1", requests.get(0).uri());
  }

  @Test
  void storeWritesTheEntryOnceAndALoadReturnsIt() {
    BuildCacheService service = service(base + "/svc/");
    byte[] entry = "stored entry".getBytes(StandardCharsets.UTF_8);

    service.store(key("k2"), writer(entry, entry.length));

    // size=12 is the writer's getSize for the 12 bytes of "stored entry".
    assertEquals("/svc/cache/gradle/upload?accountId=acct&cacheKey=k2&size=12", requests.get(0).uri());
    // Reading through the same service returns what the PUT stored at /entries/k2.
    assertArrayEquals(entry, load(service, "k2"));
  }

  @Test
  void storeSkipsAnEntryTheServiceRefusesAsTooLarge() {
    presignStatus = 413;
    service(base + "/svc/").store(key("k3"), writer(new byte[1], 1));
    // Only the presign request was made after the 413, so no PUT followed.
    assertEquals(1, requests.size());
    assertTrue(entries.isEmpty());
  }

  @Test
  void storeThrowsWhenThePutFails() {
    transferStatus = 500;
    BuildCacheService service = service(base + "/svc/");
    // Unlike a failed load, which counts as a miss, a failed PUT surfaces as BuildCacheException.
    assertThrows(BuildCacheException.class, () -> service.store(key("k4"), writer(new byte[1], 1)));
  }

  @Test
  void storeSendsNothingAtOneGibibyte() {
    // 1L << 30 is 1073741824 bytes; not even the presign request is sent, so the size is refused
    // before any network call.
    service(base + "/svc/").store(key("k5"), writer(new byte[1], 1L << 30));
    assertTrue(requests.isEmpty());
  }

  @Test
  void closeLogsTheLatencyTotals() throws IOException {
    // gradle-api binds SLF4J to Gradle's own logging, as a build does.
    OutputEventListenerBackedLoggerContext logging = (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
    List<String> log = new CopyOnWriteArrayList<>();
    // INFO is needed for the latency summary to reach the listener.
    logging.setLevel(LogLevel.INFO);
    logging.setOutputEventListener(event -> log.add(((LogEvent) event).getMessage()));
    try {
      BuildCacheService service = service(base + "/svc/");
      load(service, "k6");
      service.close();
    } finally {
      // Restores the shared logging context so other tests see the default output.
      logging.reset();
    }
    // Both totals are logged on close even though only a load ran, and the upload total still
    // reads 0:00.
    assertTrue(log.contains("Download Latency (CPU time): 0:00"), log.toString());
    assertTrue(log.contains("Upload Latency (CPU time): 0:00"), log.toString());
  }
}
