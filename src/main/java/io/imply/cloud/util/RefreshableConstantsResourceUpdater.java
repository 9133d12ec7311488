package io.imply.cloud.util;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;

/**
 * Simply loads the config from resources at startup only.  This will not do anything except seed from a local
 * resource file if you use it.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class RefreshableConstantsResourceUpdater implements RefreshableConstantsUpdater
{
  private final RefreshableConstantsConfig refreshableConstantsConfig;
  private final ApplicationConfig applicationConfig;
  private final RefreshableConstants refreshableConstants;


  @Override
  public void seed()
  {
    // Seeds once from classpath resources, and any read error fails startup.
    refreshableConstants.refresh(
        refreshableConstantsConfig,
        RefreshableConstantsResourceUpdater::fetch,
        applicationConfig,
        true
    );
  }

  /**
   * Values loaded at seed never change afterwards.
   */
  @Override
  public void refresh(boolean failOnException)
  {
    // do nothing
  }

  // notice how this is static
  private static String fetch(String key)
  {
    // The key is a resource path on this class's class loader. The stream is closed after reading,
    // and an IOException is rethrown unchecked.
    try (InputStream in = RefreshableConstantsResourceUpdater.class.getClassLoader().getResourceAsStream(key)) {
      return IOUtils.toString(in);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
