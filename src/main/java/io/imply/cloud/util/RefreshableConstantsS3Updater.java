/*
 * Implements the updater contract by handing RefreshableConstants a function that reads one key
 * from S3. RefreshableConstants decides which keys to load and how a failure is handled, under the
 * failOnException flag passed through here. The S3 client is built once in the constructor, from
 * the config's region and credentials, and is reused for every fetch.
 */
package io.imply.cloud.util;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;

import javax.inject.Inject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Reads the refreshable constants from S3: each key (e.g. "config/prod-implyVersions.json") is an
 * object in the configured s3Bucket and s3Region. The accessKey/secretKey pair is used when both
 * are set, otherwise the SDK's default credentials chain. Seeds at start and refreshes on every
 * call, like the HTTP updater.
 */
public class RefreshableConstantsS3Updater implements RefreshableConstantsUpdater
{
  private static final Logger log = new Logger(RefreshableConstantsS3Updater.class);

  private final RefreshableConstantsConfig refreshableConstantsConfig;
  private final ApplicationConfig applicationConfig;
  private final RefreshableConstants refreshableConstants;
  private final S3Client s3Client;

  @Inject
  public RefreshableConstantsS3Updater(
      RefreshableConstantsConfig refreshableConstantsConfig,
      ApplicationConfig applicationConfig,
      RefreshableConstants refreshableConstants
  )
  {
    this.refreshableConstantsConfig = refreshableConstantsConfig;
    this.applicationConfig = applicationConfig;
    this.refreshableConstants = refreshableConstants;
    // Region and credentials are fixed at construction; a later change to the config does not
    // reach this client.
    this.s3Client = S3Client.builder()
                            .region(Region.of(refreshableConstantsConfig.getS3Region()))
                            .credentialsProvider(credentialsProvider(refreshableConstantsConfig))
                            .build();
  }

  @Override
  public void seed()
  {
    // during seeding failures are thrown, so a missing value stops startup
    refresh(true);
  }

  @Override
  public void refresh(boolean failOnException)
  {
    log.info("Updating RefreshableConstants from s3://%s", refreshableConstantsConfig.getS3Bucket());
    // fetch goes in as a method reference and failOnException is passed through unchanged, so
    // seed's true makes any fetch failure propagate.
    refreshableConstants.refresh(refreshableConstantsConfig, this::fetch, applicationConfig, failOnException);
  }

  private String fetch(String key)
  {
    log.info("Fetching refreshable constant: s3://%s/%s", refreshableConstantsConfig.getS3Bucket(), key);
    // Reads the whole object into memory and decodes it as UTF-8; an SDK error such as a missing
    // key or a denied request is thrown from here to RefreshableConstants.refresh.
    return s3Client.getObjectAsBytes(
        GetObjectRequest.builder()
                        .bucket(refreshableConstantsConfig.getS3Bucket())
                        .key(key)
                        .build()
    ).asUtf8String();
  }

  private static AwsCredentialsProvider credentialsProvider(RefreshableConstantsConfig config)
  {
    // Both keys must be set; when only one of them is set, the default credentials chain is used
    // instead.
    if (config.getAccessKey() != null && config.getSecretKey() != null) {
      return StaticCredentialsProvider.create(
          AwsBasicCredentials.create(config.getAccessKey().getPassword(), config.getSecretKey().getPassword())
      );
    }
    // The default chain looks in turn at system properties, environment variables, profile files
    // and instance or container credentials.
    return DefaultCredentialsProvider.create();
  }
}
