package io.imply.cloud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.LogviewEntry;
import io.imply.cloud.tls.SubjectInfo;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

/**
 * Fixed constants: clear-field markers for partial updates, Imply version thresholds, logview
 * targets, validation patterns and defaults. Values that change at runtime live in
 * {@link RefreshableConstants} instead.
 */
public class Constants
{
  public static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>()
  {
  };

  /**
   * Markers sent in a partial update to clear a field, since null there means "unchanged". The
   * removeClearedFields methods turn them back into null after merging.
   */
  public static final Integer CLEAR_FIELD_INT = Integer.MIN_VALUE;
  public static final DateTime CLEAR_FIELD_DATETIME = new DateTime(0L, DateTimeZone.UTC);

  /**
   * Used by every state that does not override State.getTimeoutPeriod. It must not hold months or
   * years, because the timeout message turns it into a standard duration.
   */
  public static final Period DEFAULT_TRANSITION_STATE_TIMEOUT = new Period("PT30M");

  public static final Integer HTTP_CLIENT_TIMEOUT_IN_SECONDS = 30;
  // Sent as the "timeout" query parameter, so it stays below HTTP_CLIENT_TIMEOUT_IN_SECONDS.
  public static final int GROVE_REPO_DEFAULT_TIMEOUT_IN_SECONDS = 20;

  public static final int DRUID_INSTANCE_POOL_DEFAULT = 0;
  public static final Integer DRUID_SERVER_TIER_PRIORITY_DEFAULT = 0;
  // The tier of the base peon pod template, "druid/overlord/base-peon-config.yaml".
  public static final Integer DEFAULT_PEON_TEMPLATE_TIER = 0;
  public static final Integer DEFAULT_VOLUME_SIZE_GB = 250;

  public static final List<String> DEFAULT_ACCOUNT_FEATURE_FLAGS = ImmutableList.of();
  public static final List<String> SUPPORTED_TARBALL_EXTENSIONS = ImmutableList.of(".tar.gz", ".tgz");

  /**
   * Subject fields shared by the generated certificates; callers add the common name.
   */
  public static final SubjectInfo BASE_SUBJECT_INFO = new SubjectInfo(null, "US", null, null, "Acme");

  /**
   * A single DNS label: lower-case letters, digits and inner hyphens, at most 63 characters.
   */
  public static final Pattern DOMAIN_PATTERN = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

  /**
   * Group 1 is the bucket and group 2 the optional prefix, without trailing slashes.
   */
  public static final Pattern S3_LOCATION_PATTERN =
      Pattern.compile("^s3://([a-z0-9][a-z0-9.-]{1,61}[a-z0-9])(?:/+(.+?))?/*$");
  public static final Pattern S3_LOCATION_PATTERN_KEY_REQUIRED =
      Pattern.compile("^s3://([a-z0-9][a-z0-9.-]{1,61}[a-z0-9])/+(.+)$");
  public static final Pattern GCS_LOCATION_PATTERN =
      Pattern.compile("^gs://([a-z0-9][a-z0-9._-]{1,61}[a-z0-9])(?:/+(.+?))?/*$");

  /**
   * Matches User.getDetailedUserId of an impersonated user, "impersonator -> userId": group 1 is
   * the impersonator and group 2 the user id.
   */
  public static final Pattern IMPERSONATED_USER_ID_PATTERN = Pattern.compile("^(.+?) -> (.+)$");

  // Imply versions from which a generated setting changes.
  public static final ComparableVersion EARLIEST_VERSION_MONITORS_IN_DRUID_PACKAGE = new ComparableVersion("2.4");
  public static final ComparableVersion EARLIEST_VERSION_APACHE_PACKAGING = new ComparableVersion("2.8");
  public static final ComparableVersion MIN_IMPLY_VERSION_AWS_REGION_PROPERTY = new ComparableVersion("3.0");
  public static final ComparableVersion MIN_IMPLY_VERSION_TASK_SLOT_COUNT_STATS_MONITOR = new ComparableVersion("2021.01");
  public static final ComparableVersion MIN_IMPLY_VERSION_CONFIGURABLE_PIVOT = new ComparableVersion("2022.01");
  public static final ComparableVersion MIN_IMPLY_VERSION_CACHE_MONITORING = new ComparableVersion("2022.06");
  public static final ComparableVersion MIN_IMPLY_VERSION_BUNDLED_CONTINUOUS_PROFILING = new ComparableVersion("2023.03");
  public static final ComparableVersion MIN_IMPLY_VERSION_SERVICE_STATUS_MONITOR_NON_POLARIS = new ComparableVersion("2023.09");
  public static final ComparableVersion MIN_IMPLY_VERSION_VERSIONLESS_CONTINUOUS_PROFILING = new ComparableVersion("2023.09");
  public static final ComparableVersion MIN_IMPLY_VERSION_OSHI_MONITOR = new ComparableVersion("2024.01");

  /**
   * Logview targets, keyed by name. Services that Grove runs itself (imply, zk-server) log under
   * /var/log/grove; Druid services log through supervise with "-d /mnt/var" and svlogd, so each
   * one's log is /mnt/var/sv/&lt;service&gt;/current.
   */
  public static final LogviewEntry LOGVIEW_GROVE_BECOME = new LogviewEntry("grove-become", "/var/log/grove/become.log");
  public static final LogviewEntry LOGVIEW_CFN_INIT = new LogviewEntry("cfn-init", "/var/log/cfn-init.log");
  public static final LogviewEntry LOGVIEW_GROVE = new LogviewEntry("grove", "/var/log/grove/grove.log");
  public static final LogviewEntry LOGVIEW_IMPLY = new LogviewEntry("imply", "/var/log/grove/imply.log");
  public static final LogviewEntry LOGVIEW_COORDINATOR = new LogviewEntry("coordinator", "/mnt/var/sv/coordinator/current");
  public static final LogviewEntry LOGVIEW_OVERLORD = new LogviewEntry("overlord", "/mnt/var/sv/overlord/current");
  public static final LogviewEntry LOGVIEW_ZK = new LogviewEntry("zk", "/var/log/grove/zk-server.log");
  public static final LogviewEntry LOGVIEW_BROKER = new LogviewEntry("broker", "/mnt/var/sv/broker/current");
  public static final LogviewEntry LOGVIEW_ROUTER = new LogviewEntry("router", "/mnt/var/sv/router/current");
  public static final LogviewEntry LOGVIEW_PIVOT = new LogviewEntry("pivot", "/mnt/var/sv/pivot/current");
  public static final LogviewEntry LOGVIEW_HISTORICAL = new LogviewEntry("historical", "/mnt/var/sv/historical/current");
  public static final LogviewEntry LOGVIEW_MM = new LogviewEntry("middleManager", "/mnt/var/sv/middleManager/current");
  public static final LogviewEntry LOGVIEW_INDEXER = new LogviewEntry("indexer", "/mnt/var/sv/indexer/current");
  public static final LogviewEntry LOGVIEW_COLD_BROKER = new LogviewEntry("coldBroker", "/mnt/var/sv/coldBroker/current");
  public static final LogviewEntry LOGVIEW_COLD_HISTORICAL = new LogviewEntry("coldHistorical", "/mnt/var/sv/coldHistorical/current");

  private static final String MAGIC_MOCK_TAG = "imply_mock_";
  private static final String MAGIC_REAL_TAG = "imply_real_";

  /**
   * True for names such as "imply_mock_test", whose entities are run against mocked services.
   */
  public static boolean hasMagicMockTag(String name)
  {
    return name != null && name.startsWith(MAGIC_MOCK_TAG);
  }

  /**
   * True for names such as "imply_real_test", which are never mocked, whatever the settings say.
   */
  public static boolean hasMagicRealTag(String name)
  {
    return name != null && name.startsWith(MAGIC_REAL_TAG);
  }
}
