/*
 * Checks that applying HarnessBuildCache to mocked Gradle settings registers Cache as the
 * configuration type, paired with HarnessBuildCacheServiceFactory, on the build cache
 * configuration that getBuildCache returns. Only that one registration call is verified.
 */
package io.harness;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.harness.internal.HarnessBuildCacheServiceFactory;

import org.gradle.api.initialization.Settings;
import org.gradle.caching.configuration.BuildCacheConfiguration;
import org.junit.jupiter.api.Test;

class HarnessBuildCacheTest {

  @Test
  void applyRegistersCacheWithItsFactory() {
    Settings settings = mock(Settings.class);
    BuildCacheConfiguration buildCache = mock(BuildCacheConfiguration.class);
    when(settings.getBuildCache()).thenReturn(buildCache);

    new HarnessBuildCache().apply(settings);

    verify(buildCache).registerBuildCacheService(Cache.class, HarnessBuildCacheServiceFactory.class);
  }
}
