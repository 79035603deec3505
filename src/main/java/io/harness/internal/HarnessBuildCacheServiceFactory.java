/*
 * Gradle calls this factory with the Cache configuration; it labels the service type "Harness" and
 * passes the account ID, token and endpoint to HarnessBuildCacheService. A URISyntaxException from
 * a malformed endpoint is rethrown unchecked, wrapped in RuntimeException.
 */
package io.harness.internal;

import io.harness.Cache;

import java.net.URISyntaxException;

import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HarnessBuildCacheServiceFactory implements BuildCacheServiceFactory<Cache> {

  private static final Logger logger = LoggerFactory.getLogger(HarnessBuildCacheServiceFactory.class);

  @Override
  public BuildCacheService createBuildCacheService(Cache config, Describer describer) {
    describer.type("Harness");
    String accountId = config.getAccountId();
    String token = config.getToken();
    String endpoint = config.getEndpoint();
    try {
      return new HarnessBuildCacheService(accountId, token, endpoint);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }
}
