package io.harness;

import org.gradle.caching.configuration.AbstractBuildCache;

/**
 * The settings script's configuration for the remote cache: remote(io.harness.Cache) { ... }.
 * HarnessBuildCacheServiceFactory builds the service from these values.
 */
public class Cache extends AbstractBuildCache {
  private String accountId;
  private String token;
  private String endpoint;

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }
}
