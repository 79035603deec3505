/*
 * Implements a Gradle remote build cache over HTTP in two steps: each load or store first asks the
 * cache service for a presigned URL using the API key and bearer token headers, then GETs or PUTs
 * the entry at that URL with a second client that sends no credentials. Account ID, token,
 * endpoint and bearer token are resolved once in the constructor, with environment variables or
 * defaults as fallbacks. Elapsed milliseconds for each direction accumulate in two atomic
 * counters, which close logs before closing both clients.
 */
package io.harness.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.gradle.caching.BuildCacheEntryReader;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheException;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HarnessBuildCacheService implements BuildCacheService {
  private static final String HARNESS_CACHE_ENDPOINT = "https://app.harness.io/gateway/cache-service/";
  private static final Logger logger = LoggerFactory.getLogger(HarnessBuildCacheService.class);

  private static final String API_KEY_HEADER         = "x-api-key";
  private static final String BEARER_TOKEN_HEADER    = "X-Harness-Token";
  private static final String BUILD_CACHE_CONTENT_TYPE = "application/vnd.gradle.build-cache-artifact";

  /**
   * Relative paths resolved against root; the key is inserted through its toString.
   */
  private static final String CACHE_DOWNLOAD_ENDPOINT_FORMAT = "cache/gradle/download?accountId=%s&cacheKey=%s";
  private static final String CACHE_UPLOAD_ENDPOINT_FORMAT = "cache/gradle/upload?accountId=%s&cacheKey=%s&size=%s";

  private static final String CONTENT_TYPE_HEADER    = "Content-Type";

  /**
   * Message used as a signal from getPresignedUrl to getStoreURI when the server answers 413, so
   * the store is skipped without an error.
   */
  private static final String ENTITY_TOO_LARGE = "ENTITY_TOO_LARGE";
  /**
   * 1073741824 is 2^30 bytes; entries of this size or larger are never uploaded.
   */
  private static final long MAX_ENTITY_SIZE_BYTES = 1073741824;

  private final String      accountId;
  private final String      token;
  private final String      bearerToken;
  /**
   * Used only for presigned URL requests, which carry the credential headers; cacheClient does the
   * actual transfers.
   */
  private final CloseableHttpClient client;
  private final CloseableHttpClient cacheClient;
  private final URI         root;
  private final AtomicLong uploadLatency;
  private final AtomicLong downloadLatency;

  /**
   * The fields are all final and set once, so root and both tokens are fixed for the service's
   * lifetime; missing values become empty strings rather than null.
   */
  HarnessBuildCacheService(String accountId, String token, String endpoint) throws URISyntaxException {
    this.accountId           = getHarnessAccountID(accountId);
    this.token               = getCacheApiToken(token);
    this.client              = HttpClients.createDefault();
    this.cacheClient         = HttpClients.createDefault();
    this.root                = getBaseURI(endpoint);
    this.bearerToken         = getCacheBearerToken();
    this.uploadLatency       = new AtomicLong(0);
    this.downloadLatency     = new AtomicLong(0);
  }

  public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) {
    return loadInternal(key, reader);
  }

  public void store(BuildCacheKey key, BuildCacheEntryWriter writer) {
    storeInternal(key, writer);
  }

  public void close() throws IOException {
    logger.info("Download Latency (CPU time): " + millisecondsToTime(downloadLatency.longValue()));
    logger.info("Upload Latency (CPU time): " + millisecondsToTime(uploadLatency.longValue()));
    client.close();
    cacheClient.close();
  }

  /**
   * Returns true only for a 2xx response with a body; a 404 is a plain miss. Any other status
   * throws inside the try, where the catch logs it and returns false. A failure to obtain the
   * presigned URL happens before the try, so it escapes as a BuildCacheException.
   */
  private boolean loadInternal(BuildCacheKey key, BuildCacheEntryReader reader) {
    long startTime = System.currentTimeMillis();
    URI uri = getRestoreURI(key);
    HttpGet request = new HttpGet(uri);

    try (CloseableHttpResponse response = cacheClient.execute(request)) {
      int statusCode = response.getStatusLine().getStatusCode();
      if (isHttpSuccess(statusCode)) {
        HttpEntity entity = response.getEntity();

        if(entity != null) {
          // The reader must consume the stream here, before try-with-resources closes the
          // response.
          reader.readFrom(entity.getContent());
          return true;
        }
      } else if (statusCode != 404) {
        throw new BuildCacheException(String.format("loading cache entry failed with status %d", statusCode));
      }
      // A 2xx response without an entity also counts as a miss.
      return false;
    } catch (Exception ex) {
      // Return false on io or http errors
      logger.error(String.format("error sending http request with exception %s", ex));
    } finally {
      // Includes the presigned URL round trip, because startTime is taken before getRestoreURI.
      downloadLatency.addAndGet(System.currentTimeMillis() - startTime);
    }
    return false;
  }

  /**
   * The size check runs before buffering, so an entry of, say, 2,000,000,000 bytes returns at once
   * without contacting the server. Smaller entries are held fully in memory before upload.
   */
  public void storeInternal(BuildCacheKey key, BuildCacheEntryWriter writer) {
    // skip caching the artifact, if artifact size is 1GB or more
    if(writer.getSize() >= MAX_ENTITY_SIZE_BYTES)
      return;

    long startTime = System.currentTimeMillis();

    // The entry is written once, into this buffer: Gradle's writer refuses a second write.
    ByteArrayOutputStream outputStream = writeAndGetStream(writer);
    // The declared size comes from the writer, while the PUT body length below comes from the
    // buffer.
    URI uri = getStoreURI(key, writer.getSize());
    // Null means the server answered 413 for this size; the store is dropped quietly, and its time
    // is not added to uploadLatency.
    if(uri == null)
      return;

    HttpPut request = new HttpPut(uri);
    try {
      request.setEntity(new InputStreamEntity(new ByteArrayInputStream(outputStream.toByteArray()), outputStream.size()));

      try (CloseableHttpResponse response = cacheClient.execute(request)) {
        int statusCode = response.getStatusLine().getStatusCode();

        if (!isHttpSuccess(statusCode)) {
          throw new BuildCacheException(String.format("cache save api failed with status %d", statusCode));
        }
      }
    } catch (Exception ex) {
      // Every failure, including a non-2xx status from the try above, is rethrown as a
      // BuildCacheException carrying the original exception's text.
      throw new BuildCacheException(String.format("error sending http request: %s", ex));
    } finally {
      uploadLatency.addAndGet(System.currentTimeMillis() - startTime);
    }
  }

  private boolean isHttpSuccess(int statusCode) {
    return statusCode >= 200 && statusCode < 300;
  }

  /**
   * Both URL lookup failures and a malformed URL body are logged and rethrown as a single
   * BuildCacheException.
   */
  private URI getRestoreURI(BuildCacheKey key) throws BuildCacheException {
    String endpoint = String.format(CACHE_DOWNLOAD_ENDPOINT_FORMAT, accountId, key);
    try {
      return new URI(getPresignedUrl(endpoint));
    } catch (BuildCacheException | URISyntaxException e) {
      String message = String.format("unable to get uri while restoring cache: %s", e.getMessage());
      logger.error(message);
      throw new BuildCacheException(message);
    }
  }

  private URI getStoreURI(BuildCacheKey key, long size) throws BuildCacheException {
    String endpoint= String.format(CACHE_UPLOAD_ENDPOINT_FORMAT, accountId, key, size);
    try {
      return new URI(getPresignedUrl(endpoint));
    } catch (BuildCacheException e) {
      // Compares the exact message, so this relies on getPresignedUrl rethrowing its 413 exception
      // unchanged.
      if(ENTITY_TOO_LARGE.equals(e.getMessage())) {
        return null;
      }
      String message = String.format("unable to get uri while storing cache: %s", e.getMessage());
      logger.error(message);
      throw new BuildCacheException(message);
    } catch (URISyntaxException e) {
      throw new BuildCacheException(e.getMessage());
    }
  }


  /**
   * The whole response body is taken verbatim as the presigned URL. The body is read before the
   * status check so it can be quoted in the error message.
   */
  private String getPresignedUrl(String endpoint) throws BuildCacheException {
    URI uri = root.resolve(endpoint);

    HttpGet request = new HttpGet(uri);
    request.setHeader(API_KEY_HEADER, token);
    request.setHeader(BEARER_TOKEN_HEADER, bearerToken);
    request.setHeader(CONTENT_TYPE_HEADER, BUILD_CACHE_CONTENT_TYPE);
    try (CloseableHttpResponse response = client.execute(request)) {
      HttpEntity entity = response.getEntity();
      String responseBody = entity != null ? EntityUtils.toString(entity) : null;
      int statusCode = response.getStatusLine().getStatusCode();

      // A 2xx response with no entity is treated as an error, not as an empty URL.
      if (isHttpSuccess(statusCode) && responseBody != null) {
        return responseBody;
      } else {
        if (statusCode == 413) {
          // this might happen while cache store
          throw new BuildCacheException(ENTITY_TOO_LARGE);
        }
        String serverResponseMessage = responseBody != null ? responseBody :
            response.getStatusLine().getReasonPhrase();
        String message = String.format("unable to get presigned url. Status: %d, Server Response: %s, Original Response Object: %s",
            statusCode, serverResponseMessage, response.toString());
        logger.error(message);
        throw new BuildCacheException(message);
      }
    } catch (BuildCacheException ex) {
      // Left as it is, so getStoreURI still sees ENTITY_TOO_LARGE.
      throw ex;
    } catch (Exception ex) {
      // I/O and protocol failures are logged with their stack trace and wrapped with the cause
      // kept.
      String errorMessage = String.format("Error sending HTTP request to %s. Exception: %s", uri.toString(), ex.getMessage());
      logger.error(errorMessage, ex);
      throw new BuildCacheException(errorMessage, ex);
    }
  }


  private ByteArrayOutputStream writeAndGetStream(BuildCacheEntryWriter writer) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      // If writeTo fails, the IOException is rethrown as a BuildCacheException carrying only its
      // message.
      writer.writeTo(stream);
      return stream;
    } catch (IOException e) {
      throw new BuildCacheException(e.getMessage());
    }
  }

  /**
   * Formats minutes:seconds with two-digit seconds, e.g. 125000 ms gives 2 minutes, 5 seconds,
   * "2:05"; 59000 gives "0:59". Seconds are below 60, so substring never cuts digits.
   */
  private String millisecondsToTime( long milliseconds ) {
    long minutes = milliseconds / 1000 / 60;
    long seconds = milliseconds / 1000 % 60;

    String secondsStr = Long.toString(seconds);
    String secs;

    if( secondsStr.length() >= 2 ) {
      secs = secondsStr.substring(0,2);
    } else {
      secs = "0" + secondsStr;
    }
    return minutes + ":" + secs;
  }

  private URI getBaseURI(String endpoint) throws URISyntaxException {
    endpoint = getCacheEndpoint(endpoint);
    if (!endpoint.endsWith("/")) {
      endpoint = String.format("%s/", endpoint);
    }
    return new URI(endpoint);
  }

  /**
   * Precedence is the configured value, then HARNESS_ACCOUNT_ID, then an empty string.
   */
  private String getHarnessAccountID(String accountId) {
    if (!isEmpty(accountId)) {
      return accountId;
    }

    accountId = System.getenv("HARNESS_ACCOUNT_ID");
    if (!isEmpty(accountId)) {
      return accountId;
    }
    return "";
  }


  private String getCacheEndpoint(String endpoint) {
    if (!isEmpty(endpoint)) {
      return endpoint;
    }
    endpoint = System.getenv("HARNESS_CACHE_SERVICE_ENDPOINT");
    if (!isEmpty(endpoint)) {
      return endpoint;
    }
    return HARNESS_CACHE_ENDPOINT;
  }

  /**
   * Unlike the account ID and endpoint, the API token has no environment fallback.
   */
  private String getCacheApiToken(String token) {
    if (isEmpty(token)) {
      return "";
    }
    return token;
  }

  /**
   * The bearer token comes only from HARNESS_CACHE_SERVICE_TOKEN; when unset, the header is sent
   * as an empty string.
   */
  private String getCacheBearerToken() {
    String cacheBearerToken = System.getenv("HARNESS_CACHE_SERVICE_TOKEN");
    if (isEmpty(cacheBearerToken)) {
      return "";
    }
    return cacheBearerToken;
  }

  private boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
