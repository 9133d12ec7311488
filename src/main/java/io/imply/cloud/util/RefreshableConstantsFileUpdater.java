/*
 * Seeds RefreshableConstants once from files: each key is read as a UTF-8 file under the
 * configured base path, and seed passes true as the failOnException flag. refresh is empty, so the
 * values never change after seeding.
 */
package io.imply.cloud.util;

import com.google.common.io.Files;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class RefreshableConstantsFileUpdater implements RefreshableConstantsUpdater
{
  private final RefreshableConstantsConfig refreshableConstantsConfig;
  private final ApplicationConfig applicationConfig;
  private final RefreshableConstants refreshableConstants;

  @Override
  public void seed()
  {
    refreshableConstants.refresh(
        refreshableConstantsConfig,
        this::fetch,
        applicationConfig,
        true
    );
  }

  @Override
  public void refresh(boolean failOnException)
  {
  }

  // read the file
  private String fetch(String key)
  {
    // A key such as app.json under the base path /etc/consts resolves to /etc/consts/app.json.
    Path path = Paths.get(refreshableConstantsConfig.getBasePath(), key);
    try {
      return Files.asCharSource(path.toFile(), StandardCharsets.UTF_8).read();
    }
    catch (IOException e) {
      // The IOException is wrapped unchecked so that fetch fits the function reference handed to
      // refresh.
      throw new RuntimeException(e);
    }
  }
}
