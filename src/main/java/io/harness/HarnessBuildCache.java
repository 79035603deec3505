/*
 * Gradle settings plugin that, when applied, registers the Cache configuration type with
 * HarnessBuildCacheServiceFactory. Gradle then asks that factory for the remote cache service
 * whenever a build configures this type.
 */
package io.harness;

import io.harness.internal.HarnessBuildCacheServiceFactory;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.caching.configuration.BuildCacheConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HarnessBuildCache implements Plugin<Settings> {

  private static final Logger logger = LoggerFactory.getLogger(HarnessBuildCache.class);

  @Override
  public void apply(final Settings settings) {
    logger.info("[Harness] Registering Harness build cache plugin");
    BuildCacheConfiguration buildCacheConfiguration = settings.getBuildCache();
    // Registration only binds the type to the factory; no service or HTTP client exists until
    // Gradle calls the factory.
    buildCacheConfiguration.registerBuildCacheService(Cache.class, HarnessBuildCacheServiceFactory.class);
  }
}
