/*
 * Turns stored cluster and account settings into the files and scripts that provision cluster
 * nodes. A request body is first resolved to a cluster, and often to its account. The output is
 * then built as a streamed zip of config files, a grove init YAML, a flagged list of files to
 * download, an SSH pre-init shell script or a logview YAML. The config file templates are read
 * from the classpath once, in the constructor, and shared by every request. Each file is routed by
 * its type to a generator that layers template values, version defaults, cluster settings, feature
 * flags and user overrides in a fixed order. Subclasses fill in platform-specific pieces through
 * abstract methods and overridable hooks. When the instance is not a manager, start seeds the
 * refreshable constants and then refreshes them on a schedule.
 */
package io.imply.cloud.configurator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.imply.cloud.Constants;
import io.imply.cloud.FeatureFlags;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.concurrent.Execs;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.ConfigServerConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.configurator.authenticator.ClusterAuthConfigurator;
import io.imply.cloud.guice.annotations.Yaml;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.lifecycle.LifecycleStop;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AdditionalFiles;
import io.imply.cloud.model.Architecture;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.DruidConfiguration;
import io.imply.cloud.model.DruidExtensions;
import io.imply.cloud.model.DruidInstanceTypeConfigItem;
import io.imply.cloud.model.DruidRoleMapping;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.LogviewEntry;
import io.imply.cloud.model.PivotConfiguration;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.Region;
import io.imply.cloud.model.SecurityConfiguration;
import io.imply.cloud.model.ServiceTier;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.model.druid.AzureDeepStorage;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.model.druid.GCSDeepStorage;
import io.imply.cloud.model.druid.HdfsDeepStorage;
import io.imply.cloud.model.druid.S3DeepStorage;
import io.imply.cloud.model.metadatastorage.MySqlMetadataStorage;
import io.imply.cloud.model.metadatastorage.PostgreSqlMetadataStorage;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.tls.CertAndKeyHolder;
import io.imply.cloud.tls.TLSUtils;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.K8sIngestionUtils;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;
import io.imply.cloud.util.RefreshableConstantsUpdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.StreamingOutput;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ConfiguratorManager
{
  private final static Logger log = new Logger(ConfiguratorManager.class);

  /**
   * Marker value for user-defined properties: when a custom property's value equals this string,
   * addUserDefinedProperties removes that key from the generated file instead of setting it.
   */
  private final static String UNSET_PROPERTY = "__unset__";

  protected final ObjectMapper objectMapper;
  protected final ObjectMapper yamlMapper;
  protected final ClusterDataManager clusterDataManager;
  protected final EntityStateDataManager entityStateDataManager;
  @Getter(AccessLevel.PROTECTED)
  protected final ApplicationConfig applicationConfig;
  protected final ConfigServerConfig config;
  /**
   * Config file templates built by initializeConfigFiles during construction and returned
   * unchanged by getConfigFiles for every cluster. In this class their contents are only set
   * there; generators read the bytes and build new arrays from them.
   */
  private final List<DruidConfigFile> configFiles;
  private final RefreshableConstantsUpdater refreshableConstantsUpdater;
  private final RefreshableConstantsConfig refreshableConstantsConfig;
  private final AccountDataManager accountDataManager;
  private final CertificateCache certificateCache;
  private final SecurityConfig securityConfig;
  private final ClusterAuthConfigurator clusterAuthConfigurator;
  private final RefreshableConstants refreshableConstants;
  private final InstanceTypeHelper instanceTypeHelper;
  /**
   * Guards started and the scheduling done in start and stop, so concurrent lifecycle calls cannot
   * schedule the refresh task twice.
   */
  private final Object lock = new Object();
  /**
   * Pool of three threads that only runs the periodic constants refresh. Once stop calls
   * shutdownNow it cannot be reused, which is why start checks isShutdown.
   */
  private final ScheduledExecutorService scheduledExec;
  /**
   * Set only inside the lock, and stays false on manager instances because start returns before
   * touching it.
   */
  private volatile boolean started = false;

  /**
   * The %s receives "arm64" or "amd64" in generateGroveInit, giving the DRUID_JAVA_HOME value for
   * a Java 17 node.
   */
  private static final String JAVA_17_HOME_PATH_FORMAT = "/usr/lib/jvm/zulu17-ca-%s";
  /**
   * Same as the Java 17 format, but chosen whenever the cluster's feature flags contain
   * USE_JAVA21.
   */
  private static final String JAVA_21_HOME_PATH_FORMAT = "/usr/lib/jvm/zulu21-ca-%s";
  /**
   * Jar file name used in the -javaagent path for clusters on or after
   * MIN_IMPLY_VERSION_VERSIONLESS_CONTINUOUS_PROFILING.
   */
  private static final String PROFILING_JAR_VERSIONLESS_NAME = "imply-profiling.jar";

  /**
   * Reads and checks all templates before any field is assigned. An IOException from a resource,
   * or a runtime.properties template that Properties cannot parse, fails construction, so no
   * manager ever exists with half-loaded templates.
   */
  @Inject
  public ConfiguratorManager(
      ObjectMapper objectMapper,
      @Yaml ObjectMapper yamlMapper,
      RefreshableConstantsUpdater refreshableConstantsUpdater,
      RefreshableConstantsConfig refreshableConstantsConfig,
      AccountDataManager accountDataManager,
      ClusterDataManager clusterDataManager,
      EntityStateDataManager entityStateDataManager,
      ConfigServerConfig config,
      CertificateCache certificateCache,
      SecurityConfig securityConfig,
      ApplicationConfig applicationConfig,
      ClusterAuthConfigurator clusterAuthConfigurator,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  ) throws IOException
  {
    this.configFiles = initializeConfigFiles();
    this.objectMapper = objectMapper;
    this.yamlMapper = yamlMapper;
    this.refreshableConstantsUpdater = refreshableConstantsUpdater;
    this.refreshableConstantsConfig = refreshableConstantsConfig;
    this.accountDataManager = accountDataManager;
    this.clusterDataManager = clusterDataManager;
    this.entityStateDataManager = entityStateDataManager;
    this.config = config;
    this.certificateCache = certificateCache;
    this.securityConfig = securityConfig;
    this.applicationConfig = applicationConfig;
    this.clusterAuthConfigurator = clusterAuthConfigurator;
    this.refreshableConstants = refreshableConstants;
    this.instanceTypeHelper = instanceTypeHelper;

    // The executor is created here, but nothing is scheduled on it until start runs.
    scheduledExec = Execs.scheduledMultiThreaded(
        3,
        "ConfiguratorManager-Scheduled",
        null
    );
  }

  /**
   * Manager instances return at once: nothing is seeded or scheduled, started stays false, and
   * stop later returns without shutting the executor down.
   */
  @LifecycleStart
  public void start()
  {
    if (applicationConfig.isManager()) {
      return;
    }

    synchronized (lock) {
      // Seed the constants so they are available before the periodic refresh starts
      refreshableConstantsUpdater.seed();
      // A second start, or a start after stop, throws IllegalStateException here. Seeding has
      // already run once more by this point.
      Preconditions.checkState(!started, "already started");
      Preconditions.checkState(!scheduledExec.isShutdown(), "already stopped");

      // Initial delay and period are both the configured period. The first refresh therefore
      // happens one full period after start, and the seed call above supplies values until then.
      // The try/catch inside the task matters, because a ScheduledExecutorService cancels later
      // runs of a task once it throws.
      scheduledExec.scheduleAtFixedRate(
          () -> {
            try {
              refreshableConstantsUpdater.refresh(false);
            }
            catch (Exception e) {
              log.error(e, "Exception thrown in RefreshableConstants scheduler");
            }
          },
          refreshableConstantsConfig.getPeriod().toStandardDuration().getMillis(),
          refreshableConstantsConfig.getPeriod().toStandardDuration().getMillis(),
          TimeUnit.MILLISECONDS
      );
      started = true;

      log.info("ConfiguratorManager lifecycle start");
    }
  }

  /**
   * Does nothing if start never completed. Otherwise shutdownNow interrupts any refresh in
   * progress and drops future runs, so this manager cannot be started again.
   */
  @LifecycleStop
  public void stop()
  {
    synchronized (lock) {
      if (!started) {
        // Already stopped.
        return;
      }

      scheduledExec.shutdownNow();
      started = false;

      log.info("ConfiguratorManager has stopped");
    }
  }

  /**
   * Generate a Druid config bundle as a zip stream.
   */
  public StreamingOutput generateDruidConfigBundle(ConfigRequestBody configRequestBody)
  {
    // Uses shouldSkipFile as the filter. In this class that keeps every file; subclasses can
    // override it to drop some.
    return generateDruidConfigBundle(configRequestBody, (x) -> shouldSkipFile(x));
  }

  /**
   * @param filter items that should be filtered out of the bundle
   */
  public StreamingOutput generateDruidConfigBundle(ConfigRequestBody configRequestBody, Predicate<DruidConfigFile> filter)
  {
    // The cluster and account are resolved here, when the method is called, not when the stream is
    // written. The account can be null, since getOrNull is used, and each generator receives it as
    // is.
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);
    Account account = accountDataManager.getOrNull(cluster.getAccountId());
    // The zip is built lazily: entries are generated and written only when the returned
    // StreamingOutput is written to the response.
    return os -> {
      // Closing the ZipOutputStream writes the zip's central directory and also closes the
      // underlying output stream.
      try (ZipOutputStream zos = new ZipOutputStream(os)) {
        // The file list comes from getConfigFiles, which subclasses may vary per cluster.
        for (DruidConfigFile configFile : getConfigFiles(cluster)) {
          // The predicate works in reverse: a true result leaves the file out.
          if (filter.test(configFile)) {
            continue;
          }

          String fileName = configFile.getFilePath();
          byte[] contents = generateCustomConfigFile(cluster, account, configRequestBody, configFile);
          // Files whose generator returns null or no bytes get no zip entry at all. This covers
          // templates missing from the classpath, a license when the account has no key, and
          // absent metadata certificates or Google keys.
          if (contents == null || contents.length == 0) {
            continue;
          }

          zos.putNextEntry(new ZipEntry(fileName));
          zos.write(contents);
          zos.closeEntry();
        }
      } catch (Exception e) {
        log.error(e, "Exception while generating config bundle");
      }
    };
  }

  /**
   * Hook for subclasses to drop files from the default bundle; returning true excludes the file.
   */
  protected boolean shouldSkipFile(DruidConfigFile file)
  {
    return false;
  }

  /**
   * Decides how a null useTls or useAuthentication on a cluster is read. It is consulted by
   * addExtensions, maybeAddTlsConfiguration, maybeAddAuthenticationConfiguration and the Pivot
   * config, so changing it changes all of these at once.
   */
  protected boolean areTlsAndAuthenticationEnabledByDefault() { return true; }

  /**
   * @return grove init contents; looks the cluster up from the request body
   */
  public String generateGroveInit(ConfigRequestBody configRequestBody)
  {
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);
    return generateGroveInit(cluster, configRequestBody);
  }

  /**
   * Unlike generateGroveInit(ConfigRequestBody), this call takes the cluster directly instead of looking it up
   * from the ConfigRequestBody.
   *
   * @return grove init contents
   */
  public String generateGroveInit(Cluster cluster, ConfigRequestBody configRequestBody)
  {
    // Only one service type per node is supported. An empty list passes this check but then fails
    // at get(0) with IndexOutOfBoundsException.
    if (configRequestBody.getServiceTypes().size() > 1) {
      throw new IAE("Implementation only supports a single service type per instance");
    }

    // Lowercased so that, for example, "MASTER" matches the "master" branch below and the
    // supervise file name.
    String serviceType = configRequestBody.getServiceTypes().get(0).toLowerCase();

    // go back to svlogd with old debs
    ComparableVersion comparableVersion = cluster.lookupComparableImplyVersion(refreshableConstants);
    // The legacy svlogd supervise binary is chosen only when the request carries a template
    // version and the cluster's version is either unresolvable or compares at or below 99.99.
    // Without a template version, the plain supervise binary is always used.
    boolean useSuperviseLegacySvlogd = configRequestBody.getTemplateVersion() != null &&
                                       (comparableVersion == null || comparableVersion.compareTo(new ComparableVersion("99.99")) <= 0);
    // The --svlogd argument depends only on whether a template version was sent, not on the
    // cluster version.
    boolean supportsSvlogdFlag = configRequestBody.getTemplateVersion() != null;

    // Prefers the bundle id inside the full version object and falls back to the cluster's own
    // bundle id field when that is null.
    String implyBundleId = cluster.getImplyVersionFull() != null ?
        cluster.getImplyVersionFull().getBundleId() :
        cluster.getImplyBundleId();

    // When true, both templates below add a logview service entry to the services block.
    boolean isLogviewSupported = cluster.isLogviewSupported();

    // Extra lines for the env block; it stays empty unless a Java feature flag is set.
    String commonEnvValues = "";
    // emptyIfNull makes a cluster with null feature flags skip this block instead of throwing.
    if (CollectionUtils.containsAny(
        CollectionUtils.emptyIfNull(cluster.getFeatureFlags()),
        FeatureFlags.USE_JAVA17.toString(),
        FeatureFlags.USE_JAVA21.toString())) {
      // if this fails, jvm.config will fail because of it also doing instance lookup
      InstanceType instanceType = instanceTypeHelper.lookupInstanceType(
          cluster,
          ImplyNodeType.fromServiceTypeAndTier(serviceType, configRequestBody.getInstanceTier()),
          configRequestBody.getInstanceType()
      );
      // Example: USE_JAVA21 on an ARM64 instance gives "  DRUID_JAVA_HOME:
      // /usr/lib/jvm/zulu21-ca-arm64" plus a newline. If both Java flags are set, Java 21 wins.
      // Any architecture other than ARM64 maps to amd64.
      commonEnvValues += String.format(
          "  DRUID_JAVA_HOME: %s%n",
          String.format(
              cluster.getFeatureFlags().contains(FeatureFlags.USE_JAVA21.toString()) ?
              JAVA_21_HOME_PATH_FORMAT :
              JAVA_17_HOME_PATH_FORMAT,
              Architecture.ARM64.equals(instanceType.getArchitecture()) ? "arm64" : "amd64"
          )
      );
    }

    // Only master nodes also deploy ZooKeeper, which needs the extra env vars and the zk-server
    // service.
    if ("master".equals(serviceType)) {
      String zkHeapSize;
      // Heap size comes from the instance type. For example, if the helper returns 1024, the value
      // is "1024m" and appears as both -Xms and -Xmx.
      try {
        InstanceType instanceType = instanceTypeHelper.lookupInstanceType(
            cluster,
            ImplyNodeType.fromServiceTypeAndTier(serviceType, configRequestBody.getInstanceTier()),
            configRequestBody.getInstanceType()
        );
        // Appends the unit suffix "m" to the heap size the helper returns for this instance type.
        zkHeapSize = String.format("%sm", instanceTypeHelper.getZookeeperHeapSize(instanceType));
      }
      catch (ISE e) {
        // Old cluster with zk jvm settings in runtime.properties. Revert to old hard coded 512
        zkHeapSize = "512m";
      }

      // Positional arguments: %1 service type, %2 bundle id, %3 supervise binary, %4 svlogd flag,
      // %5 logview service, %6 extra env lines, %7 ZooKeeper heap. The {TO_BE_REPLACED} values are
      // written literally; this method does not fill them in.
      return String.format(
          "name: imply-%1$s%n" +
          "deploy:%n" +
          "  - %2$s%n" +
          "  - zk-3.7.1-fc402757%n" +
          "%n" +
          "env:%n" +
          "  SERVICE_TYPE: %1$s%n" +
          "  IMPLY_ZK_JAVAOPTS: '-server -Xms%7$s -Xmx%7$s -XX:+ExitOnOutOfMemoryError -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=/mnt/tmp/zk.hprof'%n" +
          "  IMPLY_ZK_DATADIR: '/zk/data' %n" +
          "  IMPLY_ZK_CONFDIR: '/zk/conf'%n" +
          "  IMPLY_ZK_DISTDIR: 'apache-zookeeper-3.7.1-bin'%n" +
          "  IMPLY_ZK_ENSEMBLE: {TO_BE_REPLACED}%n" +
          "  IMPLY_ZK_MYID: {TO_BE_REPLACED}%n" +
          "%6$s" +
          "%nservices:%n" +
          "  imply:%n" +
          "    run: ['--', '%2$s/bin/%3$s', '-c', '/opt/imply/conf/supervise/%1$s.conf', '-d', '/mnt/var', '-t', '40', '%4$s']%n" +
          "  zk-server:%n" +
          "    run: ['bin/zk-server']%n" +
          "%5$s",
          serviceType,
          implyBundleId,
          useSuperviseLegacySvlogd ? "supervise-legacy-svlogd" : "supervise",
          supportsSvlogdFlag ? "--svlogd" : "",
          isLogviewSupported ? "  logview:\n    run: ['--', 'logview']" : "",
          commonEnvValues,
          zkHeapSize
      );
    } else {
      // data services use the indexer supervise file when indexers are enabled
      String configFile = String.format("%s.conf", (("data".equals(serviceType) && useIndexerInsteadOfMiddleManager(cluster)) ? "data-indexer" : serviceType));

      // Argument order differs from the master template: %5 is the supervise conf file and %7 the
      // env lines. Example: service "data" with indexers enabled uses data-indexer.conf, while
      // "query" uses query.conf.
      return String.format(
          "name: imply-%1$s%n" +
          "deploy:%n" +
          "  - %2$s%n" +
          "%n" +
          "env:%n" +
          "  SERVICE_TYPE: %1$s%n" +
          "%7$s" +
          "%nservices:%n" +
          "  imply:%n" +
          "    run: ['--', '%2$s/bin/%3$s', '-c', '/opt/imply/conf/supervise/%5$s', '-d', '/mnt/var', '-t', '40', '%4$s']%n" +
          "%6$s",
          serviceType,
          implyBundleId,
          useSuperviseLegacySvlogd ? "supervise-legacy-svlogd" : "supervise",
          supportsSvlogdFlag ? "--svlogd" : "",
          configFile,
          isLogviewSupported ? "  logview:\n    run: ['--', 'logview']" : "",
          commonEnvValues
      );
    }
  }

  /**
   * Resolves the cluster from the request and delegates to the overload below.
   */
  public Set<String> generateExtensionPaths(ConfigRequestBody configRequestBody)
  {
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);
    return generateExtensionPaths(cluster, configRequestBody);
  }

  /**
   * Returns the union of the version's base extension paths, the optional paths named in the
   * cluster's extension load list, and the user extension paths. The HashSet drops duplicates and
   * gives no fixed order.
   */
  public Set<String> generateExtensionPaths(Cluster cluster, ConfigRequestBody configRequestBody)
  {
    Set<String> combinedExtensionPaths = new HashSet<>();

    // Version-specific extension catalog. A null result means that only user extensions contribute
    // paths.
    DruidExtensions druidExtensions = DruidExtensions.getForImplyVersion(
        cluster.getImplyVersionFull(),
        refreshableConstants
    );

    if (druidExtensions != null) {
      if (druidExtensions.getBaseExtensionPaths() != null) {
        combinedExtensionPaths.addAll(druidExtensions.getBaseExtensionPaths());
      }

      if (cluster.getExtensionLoadList() != null && druidExtensions.getOptionalExtensionPaths() != null) {
        // Load list names with no optional path are skipped silently. Example: load list ["a","b"]
        // with only "a" mapped adds a's path and ignores "b".
        for (String extension : cluster.getExtensionLoadList()) {
          String maybeExtensionPath = druidExtensions.getOptionalExtensionPaths().get(extension);
          if (maybeExtensionPath != null) {
            combinedExtensionPaths.add(maybeExtensionPath);
          }
        }
      }
    }

    // Only the map values, the paths, are used here. The keys are the extension names that
    // addExtensions puts into the load list. Null and empty paths are dropped.
    if (cluster.getUserExtensions() != null) {
      combinedExtensionPaths.addAll(
          cluster.getUserExtensions()
              .values()
              .stream()
              .filter(x -> x != null && !x.isEmpty())
              .collect(Collectors.toList())
      );
    }

    return combinedExtensionPaths;
  }

  /**
   * Returns only the cluster's user files, joined by newlines with no flag prefixes and no
   * trailing newline. A cluster with no user files gives an empty string.
   */
  @Deprecated
  /**
   * To fulfill backwards compatibility requirements, these return the custom user files, but not
   * the enhanced content that comes from generateExtendedUserFilePaths().
   */
  public String generateUserFilePaths(ConfigRequestBody configRequestBody)
  {
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);

    return cluster.getUserFiles() == null ? "" : String.join("\n", cluster.getUserFiles());
  }

  /**
   * Resolves both the cluster and the account, which may be null, and delegates to the full
   * overload.
   */
  public String generateExtendedUserFilePaths(ConfigRequestBody configRequestBody)
  {
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);
    Account account = accountDataManager.getOrNull(cluster.getAccountId());

    return generateExtendedUserFilePaths(cluster, account, configRequestBody);
  }

  /**
   * Gathers files in a fixed order: extensions, Hadoop dependencies, the profiling agent,
   * version-defined extra files, then custom files. It then lets rewritePaths adjust them and
   * prints one flagged path per line.
   */
  public String generateExtendedUserFilePaths(
      Cluster cluster,
      Account account,
      ConfigRequestBody configRequestBody
  )
  {
    // collect all the user files to copy
    List<UserFile> allFiles = new ArrayList<>();

    // add extensions
    allFiles.addAll(generateExtensionPaths(cluster, configRequestBody)
                        .stream()
                        .map(x -> new UserFile(
                            x,
                            false,
                            true,
                            false,
                            false,
                            true,
                            null
                        ))
                        .collect(Collectors.toList()));

    // add hadoop dependencies
    allFiles.addAll(generateBaseHadoopDependenciesPaths(cluster, configRequestBody)
                        .stream()
                        .map(x -> new UserFile(
                            x,
                            false,
                            true,
                            false,
                            true,
                            false,
                            null
                        ))
                        .collect(Collectors.toList()));

    // add continuous profiling agent jar if needed
    allFiles.addAll(maybeGenerateContinuousProfilingAgentJar(cluster, account));

    // Extra files tied to the cluster's version. A null catalog or a null file list adds nothing.
    AdditionalFiles additionalFiles = AdditionalFiles.getForImplyVersion(
        cluster.getImplyVersionFull(),
        refreshableConstants
    );
    if (additionalFiles != null && additionalFiles.getFiles() != null) {
      allFiles.addAll(additionalFiles.getFiles());
    }

    // add user files
    if (cluster.getCustomFiles() != null) {
      // The cluster's custom files go last, after every generated entry.
      allFiles.addAll(cluster.getCustomFiles());
    }

    // print the lines. File paths can be preceded with a hint string indicating what flavor of
    // file they are -- e.g. "[CXH]/apps/imply/dependencies/exotic.jar" would be a file to be
    // added to the classpath (C) and also to stored as an executable (X); it would also be
    // automatically linked into hadoop dependencies (H). Flags are only added if they are specified (e.g. no empty [])
    StringBuilder userFilePaths = new StringBuilder();

    // Rewriting happens before formatting, so a subclass can change or blank out paths. Entries
    // that are empty after rewriting are dropped by the check below.
    for (UserFile userFile : rewritePaths(cluster, allFiles, cluster.getAccountId(), cluster.isUseTls(), configRequestBody.getInstanceType())) {
      if (userFile.getPath().isEmpty()) {
        continue;
      }

      // Flags always appear in the order C, A, X, H, E, and a null Boolean counts as false.
      // Example: a file marked only as a Druid extension prints as "[E]" followed by its path.
      String flags = String.format(
          "[%s%s%s%s%s]",
          (userFile.isClasspath() != null && userFile.isClasspath()) ? "C" : "",
          (userFile.isUnpack() != null && userFile.isUnpack()) ? "A" : "",
          (userFile.isExecutable() != null && userFile.isExecutable()) ? "X" : "",
          (userFile.isHadoopDependency() != null && userFile.isHadoopDependency()) ? "H" : "",
          (userFile.isDruidExtension() != null && userFile.isDruidExtension()) ? "E" : ""
      );

      // A file with no flags set is printed as a bare path, with no "[]" prefix.
      if (!"[]".equals(flags)) {
        userFilePaths.append(flags);
      }

      userFilePaths.append(userFile.getPath());
      // Every line ends with a newline, including the last one.
      userFilePaths.append("\n");
    }

    return userFilePaths.toString();
  }

  /**
   * Called on the results of generateExtendedUserFilePaths before they're returned to grove.
   * The default implementation leaves them as-is; subclasses may override this to rewrite paths.
   */
  protected List<UserFile> rewritePaths(Cluster cluster, List<UserFile> original, String accountId, Boolean isTLSEnabled, String instanceType)
  {
    // The default returns the same list object it was given.
    return original;
  }

  public List<String> generateBaseHadoopDependenciesPaths(ConfigRequestBody configRequestBody)
  {
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);

    return generateBaseHadoopDependenciesPaths(cluster, configRequestBody);
  }

  /**
   * Never returns null: a missing catalog or dependency list gives an empty immutable list.
   */
  public List<String> generateBaseHadoopDependenciesPaths(Cluster cluster, ConfigRequestBody configRequestBody)
  {
    DruidExtensions druidExtensions = DruidExtensions.getForImplyVersion(
        cluster.getImplyVersionFull(),
        refreshableConstants
    );

    return (druidExtensions == null || druidExtensions.getBaseHadoopDependenciesPaths() == null) ?
           ImmutableList.of() :
           druidExtensions.getBaseHadoopDependenciesPaths();
  }

  /**
   * Builds a bash script that appends SSH CA trust settings to sshd_config and the CA keys to
   * /etc/ssh/cas.pub. It then writes the account id as the only allowed certificate principal for
   * the imply user. The doubled %%h in the format becomes a literal %h, which sshd expands to each
   * user's home directory.
   */
  public String generatePreInitScript(String accountId)
  {
    StringBuilder retVal = new StringBuilder(String.format(
        "#!/bin/bash%n" +
        "%n" +
        "sudo -u imply mkdir -p /home/imply/.ssh%n" +
        "%n" +
        "cat <<EOT >> /etc/ssh/sshd_config%n" +
        "TrustedUserCAKeys /etc/ssh/cas.pub%n" +
        "AuthorizedPrincipalsFile %%h/.ssh/authorized_principals%n" +
        "MaxAuthTries 10%n" +
        "EOT%n" +
        "cat <<EOT >> /etc/ssh/cas.pub%n" +
        "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABgQDDqDuCpli86DgGW0TLxkr1scMoSzFnRHmxd+DRSjN2Fqoqs+IOMMDWb5Y4hzkdOaboYPAD/CxhWBR8aPVJIZFW3/BfOr1/RHLurR+9tiOqgu8g5p0F6vTW2+Yt3ybxsXfqoQAr2MzcRa/HNrCY8Q/poheBXx3JeCvAhOXZNImFl7/ahXxrtQqDMHvQvMM3mz/JMS0t2GiUu+8cs6lpNM7L9n+Ccy0csArcexFfbAqfJSiJPVRMgPplAWu2jGP36cUiY75OHYvoUXUUsHNLv09Uvgq8sqZBHGpa6RDOgj5X+5r16fxW8fOnKGhq+yoUwJVKF1fn7FM6ObgjMPnd0P190tQNrK4neHoNZ4EvdHNlkGxwiZYw5DYO275RTvY9aAZu4zDStwldlyJS7JC3xESq9QjSM49OxGFNVRTyw58Qe55Vn6Wc5D0maI0frsN3SPgBczxspTdCagToj5eiUhdrNrQFHJinfCVcvn76nUAuvnYI3zGhGF29tculc5Xi/aE= Imply SSH CA Key 2018-09-07.1%n" +
        "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABgQC9d4Wg7KiofQGrofcqT7IU2AmjmFRI8KcUpfD3hdDUa47kX8N0S7iExkRs07hzcZd9Hblj/vQHeii4wN98cLitoMgXaYaC4cCi0xDCNjrJggnAhjJDJ/TC7D8Da8F1+95UqY6nvB1jS2CXe1JAxK7BY+xjxICdwZIoSTFVa7zdaPZf63Eid4B0K0Qnu1Sr9XSKjqMTcGxRmHuRVypQk3BiOta+AiumjPWgnZurMC6UbzZSeliNXIAfNQ+D1bsCJdQQqGVl4s8/6ygohm69DHAM5Vb6Pt8SXdK/k3XDL2PcnhNhQGAYOti5u0nshRABGqLzNxO00h2jZ3HKzELbd+SAtX9aPoaAUuU7fMr4atADd8ovTZdpK+n8aarwJgy9V7Dqdw6HA3OtrQ9PqBnkBNNO6Yyx5GkLQuEP42LavGqCgejmE0XZw+CXtmoe7rny9uZBd+zABh1xPEaCe86u1HOTOXYfu4FoC2A4At/dOQGvGZc29fwWYXbpuIbXllJ5Y9U= Imply SSH CA Key 2018-09-07.2%n" +
        "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABgQDpUmohhx9oUBElTtm7qjTsTsOpbW94iB00osLEei67z6jvMT4cAeJHmYqA6QrNy4X+0PQPEdsmm3gYWtMFLbtYVTE9U3K8LWMBliEp3pYQXNc2rzYPblSb0KHhx0oIs7cplizJgI4tKWcmjbyYj0kJKznNH4V9U0MNI9W7ElzRMZi/kWHdzy3JiycMCZAJPSyl+3kwmhKuT5kFOBD0NDP7Mv5qfmTA85TMrweB9qKy5Q7Gs4QIFvhrfPNUkf3mw2Eq0JXNLdUaMMBslatAOUXUcrSUfXIRUrJv9mvRKkhGGCq2h3LA7vStyaUxUHi0rbvTUd0/FbqjWylfPXI4Uyt5YHpw1xAilHCb8ryr0Zyh+cuWwTrAWtBbC8geDDitdRTFodp4QHQmlJfNtJjng4uz807Hmp1ZUE9rW5x1rZjP1kzvv3iHnCd0gbNMFJJV2aITGp23ZQWeYlIfwNMeOnJudZqARyD6w2XHJ07xycTSaA6fHRzJQeraWiTkHakai90= Imply SSH CA Key 2018-09-07.3%n" +
        "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABgQDaeWTFh1/XoIAkGtsxIla6RUZVCbQ7fkKDElBrZFMYV9Uu4EFF2gt1hpnHsyA3WYkvkglD+V9z2WmFMiuo5cqN6RPFns/lRWAh4RKE2UNZRnlAxvqgZnsri7dc+EQ3fGltS3+gArh87RXpQWaTtnS3fe0bOSK3eiwoy/i1PaRcbeDoKGJzIE1G51tycOR/G53ltae/3zUUjZ1Ghv1qp7Mid/gsfQti/AWs/t1YmkGyN+eIGGmXi407LROWRU9I3lpWMuCcOBUr5VCs9x8OX4Rx4udKghwM2tiqN18cxS30324wJTjo85NV1EABgcUEZo4lrwyuVEOJSKGhbjkYd0z0Yq3ZTBptfzKVSim+OSvwdFJinraJdn7lVPyG8CS0pIAtyiErbPPh/awEk/03/wOoE2xm4jOpUQdILcAceovDdXB7Z8BPLLo3C6uR3kwQmSPKX4BsxT4KLqifMyvW5sUFHoi6I4r9Nrf5uuRsEV3Dv/SePH/so/X3gtFVWMcAwqU= Imply SSH CA Key 2018-09-07.4%n" +
        "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABgQDVzLVFWQGxa006cYfY/dMWrM3f0BWsiIlJZkyhAwlD2xjcuGImZm41Fr035OY926zS89JcP9PmZ0RGXTzYgh2S2DXYkAWL0O97//buocwlFT3tnReYSXykld5lqFcYp0qpM0H6MXNiLYpW2krJllszcHb0xhgoMNfjwXjVckKTyWLz9Ecy4dvNRSyJlV+qpUkVMvV7AbadlvMmqlHA4Nos6ZVeT6fXmUXeYVUbDjZYQ0AOadBiDXZ8h8/A17yZc6ciCx9ldkIy3vwN0uKb7dxlDYNhN9ym2y1spkMCYlDTGyXA+S4plKF+fa9Luk22tpdbhrx300htnyBGlkEt76qlMTnQhmeIuP17c130o7Jh+4DZBk1rjtve2N8A+uzd0jaTckKjey9oR3sCgM7KM3U8IFmckO61yVpSUVCbhQSuramErDIwZi3LvSHT8yQQ1pa6ZLSlMDPbTLxRU1hN9sYKQjDnKIjv5FwK/7pUW0Ob7gOPckJGdJTlxuZq5GkcnzU= Imply SSH CA Key 2018-09-07.5%n" +
        "EOT%n" +
        "%n" +
        "echo \"%s\" > /home/imply/.ssh/authorized_principals%n" +
        "%n",
        accountId
    ));

    // For account ids listed in the root access config, the same principal is also written for the
    // ubuntu user, so certificates issued for that account can log in as either user.
    if (config.getRootAccessAccountIds() != null && config.getRootAccessAccountIds().contains(accountId)) {
      retVal.append(String.format(
          "echo \"%s\" > /home/ubuntu/.ssh/authorized_principals%n",
          accountId
      ));
    }

    // Reload sshd, then stop and disable the apt-daily services.
    retVal.append("service sshd reload || service ssh reload\n");
    // stop halts any run already in progress, and disable on the next line keeps the units from
    // starting at boot.
    retVal.append("systemctl stop apt-daily.service apt-daily.timer apt-daily-upgrade.timer\n");
    retVal.append("systemctl disable apt-daily.service apt-daily.timer apt-daily-upgrade.timer\n");

    return retVal.toString();
  }

  public String generateLogviewConfig(ConfigRequestBody configRequestBody)
  {
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);
    return generateLogviewConfig(cluster, configRequestBody);
  }

  /**
   * Builds the logview YAML: an optional auth token, a log expiration value, and one target per
   * log source on this node. The TreeMap keeps top-level keys sorted in the output.
   */
  public String generateLogviewConfig(Cluster cluster, ConfigRequestBody configRequestBody)
  {
    Map<String, Object> config = new TreeMap<>();

    // Cluster secret
    if (cluster.getSecurityConfiguration() != null && cluster.getSecurityConfiguration().getLogviewSecret() != null) {
      // The token is written only when the cluster has a security configuration with a logview
      // secret. Otherwise the key is absent.
      config.put("auth_token", cluster.getSecurityConfiguration().getLogviewSecret());
    }

    config.put("log_expiration_seconds", -1);

    // These four targets are added for every node, whatever its service types.
    List<LogviewEntry> targets = new ArrayList<>();
    targets.add(Constants.LOGVIEW_GROVE_BECOME);
    targets.add(Constants.LOGVIEW_CFN_INIT);
    targets.add(Constants.LOGVIEW_IMPLY);
    targets.add(Constants.LOGVIEW_GROVE);

    // A null service type list yields only the base targets.
    if (configRequestBody.getServiceTypes() != null) {
      // Each service type present adds its own log targets. Every target key must be unique,
      // because the collector below throws IllegalArgumentException on a repeated key.
      if (configRequestBody.getServiceTypes().contains(ImplyNodeType.MASTER.getServiceType())) {
        targets.add(Constants.LOGVIEW_COORDINATOR);
        targets.add(Constants.LOGVIEW_OVERLORD);
        targets.add(Constants.LOGVIEW_ZK);
      }

      if (configRequestBody.getServiceTypes().contains(ImplyNodeType.QUERY.getServiceType())) {
        targets.add(Constants.LOGVIEW_BROKER);
        targets.add(Constants.LOGVIEW_ROUTER);
        targets.add(Constants.LOGVIEW_PIVOT);
      }

      if (configRequestBody.getServiceTypes().contains(ImplyNodeType.DATA.getServiceType())) {
        targets.add(Constants.LOGVIEW_HISTORICAL);
        targets.add(Constants.LOGVIEW_MM);
        targets.add(Constants.LOGVIEW_INDEXER);
      }

      if (configRequestBody.getServiceTypes().contains(ImplyNodeType.INGEST.getServiceType())) {
        targets.add(Constants.LOGVIEW_MM);
        targets.add(Constants.LOGVIEW_INDEXER);
      }

      if (configRequestBody.getServiceTypes().contains(ImplyNodeType.COLD_TIER_QUERY.getServiceType())) {
        targets.add(Constants.LOGVIEW_COLD_BROKER);
      }

      if (configRequestBody.getServiceTypes().contains(ImplyNodeType.COLD_TIER_DATA.getServiceType())) {
        targets.add(Constants.LOGVIEW_COLD_HISTORICAL);
      }
    }

    // Keys are LogviewEntry keys compared as strings, so targets serialize in sorted key order,
    // with the entry itself as the value.
    config.put("targets", targets
        .stream()
        .collect(ImmutableSortedMap.toImmutableSortedMap((k1, k2) -> k1.compareTo(k2), LogviewEntry::getKey, x -> x)));

    try {
      // Serialization failure is rethrown unchecked, so callers see a RuntimeException, not a YAML
      // string.
      return yamlMapper.writeValueAsString(config);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Declares every known config file with its service type and file type, then loads each one's
   * bytes from the classpath.
   */
  private List<DruidConfigFile> initializeConfigFiles() throws IOException
  {
    List<DruidConfigFile> configFiles = Arrays.asList(

        // Common runtime properties for all services.
        DruidConfigFile.of(
            "druid/_common/common.runtime.properties",
            ServiceType.COMMON,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        DruidConfigFile.of(
            "druid/_common/jets3t.properties",
            ServiceType.COMMON,
            DruidConfigFile.FileType.JETSET_PROPERTIES,
            Platform.AWS
        ),
        DruidConfigFile.of(
            "druid/_common/log4j2.xml",
            ServiceType.COMMON,
            DruidConfigFile.FileType.LOG4J
           ),
        DruidConfigFile.of(
            "druid/_common/rds-truststore.jks",
            ServiceType.COMMON,
            DruidConfigFile.FileType.TRUSTSTORE,
            Platform.AWS
        ),
        DruidConfigFile.of(
            "druid/_common/roles.json",
            ServiceType.COMMON,
            DruidConfigFile.FileType.ROLE_MAPPING,
            Platform.SAAS
        ),
        DruidConfigFile.of(
            "druid/_common/metadata-truststore.jks",
            ServiceType.COMMON,
            DruidConfigFile.FileType.TRUSTSTORE,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "druid/_common/metadata-keystore.jks",
            ServiceType.COMMON,
            DruidConfigFile.FileType.KEYSTORE,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "druid/_common/metadata-store.pem",
            ServiceType.COMMON,
            DruidConfigFile.FileType.METADATA_TLS_CERT,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "druid/_common/metadata-store-client-cert.pem",
            ServiceType.COMMON,
            DruidConfigFile.FileType.METADATA_CLIENT_CERT,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "druid/_common/metadata-store-client-key.pk8",
            ServiceType.COMMON,
            DruidConfigFile.FileType.METADATA_CLIENT_KEY,
            Platform.ONPREM
        ),
        // Broker config files
        DruidConfigFile.of(
            "druid/broker/jvm.config",
            ServiceType.BROKER,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/broker/main.config",
            ServiceType.BROKER,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/broker/runtime.properties",
            ServiceType.BROKER,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Common router config files
        DruidConfigFile.of(
            "druid/router/jvm.config",
            ServiceType.ROUTER,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/router/main.config",
            ServiceType.ROUTER,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/router/runtime.properties",
            ServiceType.ROUTER,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Coordinator  config files
        DruidConfigFile.of(
            "druid/coordinator/jvm.config",
            ServiceType.COORDINATOR,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/coordinator/main.config",
            ServiceType.COORDINATOR,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/coordinator/runtime.properties",
            ServiceType.COORDINATOR,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Historical config files
        DruidConfigFile.of(
            "druid/historical/jvm.config",
            ServiceType.HISTORICAL,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/historical/main.config",
            ServiceType.HISTORICAL,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/historical/runtime.properties",
            ServiceType.HISTORICAL,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Middle manager  config files
        DruidConfigFile.of(
            "druid/middleManager/jvm.config",
            ServiceType.MIDDLE_MANAGER,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/middleManager/main.config",
            ServiceType.MIDDLE_MANAGER,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/middleManager/runtime.properties",
            ServiceType.MIDDLE_MANAGER,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Indexer config files
        DruidConfigFile.of(
            "druid/indexer/jvm.config",
            ServiceType.INDEXER,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/indexer/main.config",
            ServiceType.INDEXER,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/indexer/runtime.properties",
            ServiceType.INDEXER,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Overlord common  config files
        DruidConfigFile.of(
            "druid/overlord/jvm.config",
            ServiceType.OVERLORD,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/overlord/main.config",
            ServiceType.OVERLORD,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/overlord/runtime.properties",
            ServiceType.OVERLORD,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        // Cold broker and historical  config files
        DruidConfigFile.of(
            "druid/coldBroker/jvm.config",
            ServiceType.COLD_BROKER,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/coldBroker/main.config",
            ServiceType.COLD_BROKER,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/coldBroker/runtime.properties",
            ServiceType.COLD_BROKER,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),
        DruidConfigFile.of(
            "druid/coldHistorical/jvm.config",
            ServiceType.COLD_HISTORICAL,
            DruidConfigFile.FileType.JVM_CONFIG
        ),
        DruidConfigFile.of(
            "druid/coldHistorical/main.config",
            ServiceType.COLD_HISTORICAL,
            DruidConfigFile.FileType.MAIN_CONFIG
        ),
        DruidConfigFile.of(
            "druid/coldHistorical/runtime.properties",
            ServiceType.COLD_HISTORICAL,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),

        DruidConfigFile.of(
            "druid/peon/jvm.config",
            ServiceType.PEON,
            DruidConfigFile.FileType.JVM_CONFIG),
        DruidConfigFile.of(
            "druid/peon/runtime.properties",
            ServiceType.PEON,
            DruidConfigFile.FileType.RUNTIME_PROPERTIES
        ),

        // Pivot config files
        DruidConfigFile.of(
            "pivot/config.yaml",
            ServiceType.PIVOT,
            DruidConfigFile.FileType.PIVOT_CONFIG
        ),
        DruidConfigFile.of(
            "pivot/pivot-license",
            ServiceType.PIVOT,
            DruidConfigFile.FileType.PIVOT_LICENSE
        ),

        // Supervise config files (some dynamically generated, others served from the on-disk skeleton)
        DruidConfigFile.of(
            "supervise/data.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        DruidConfigFile.of(
            "supervise/data-indexer.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        DruidConfigFile.of(
            "supervise/master.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        DruidConfigFile.of(
            "supervise/query.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        // supervise/druid.conf is dynamically generated
        DruidConfigFile.of(
            "supervise/druid.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        DruidConfigFile.of(
            "supervise/coldtierquery.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        DruidConfigFile.of(
            "supervise/coldtierdata.conf",
            ServiceType.NONE,
            DruidConfigFile.FileType.SUPERVISE
        ),
        DruidConfigFile.of(
            "bin/fetch-additional-files",
            ServiceType.NONE,
            DruidConfigFile.FileType.SCRIPT
        ),
        DruidConfigFile.of(
            "bin/post-init-actions-onprem",
            ServiceType.NONE,
            DruidConfigFile.FileType.SCRIPT,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "bin/post-init-actions-aws",
            ServiceType.NONE,
            DruidConfigFile.FileType.SCRIPT,
            Platform.AWS
        ),
        DruidConfigFile.of(
            "google/key.json",
            ServiceType.NONE,
            DruidConfigFile.FileType.GOOGLE_KEY_JSON,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "logging/logging-config",
            ServiceType.NONE,
            DruidConfigFile.FileType.LOGGING_CONFIG,
            Platform.ONPREM
        ),
        DruidConfigFile.of(
            "druid/overlord/base-peon-config.yaml",
            ServiceType.OVERLORD,
            DruidConfigFile.FileType.PEON_POD_TEMPLATE,
            Platform.SAAS
        )
    );

    // Runs once per entry at construction, so contents are shared and read-only afterwards.
    for (DruidConfigFile configFile : configFiles) {
      // Looks the relative path up through the system class loader.
      try (InputStream is = ClassLoader.getSystemResourceAsStream(configFile.getFilePath())) {
        // Missing resources become empty placeholders. Generators may still produce bytes for
        // them, for example the supervise druid.conf or the license; otherwise the bundle skips
        // them.
        if (is == null) {
          configFile.setContents(new byte[0]);
          log.debug("Created placeholder for file [%s]", configFile.getFilePath());
          continue;
        }

        configFile.setContents(IOUtils.toByteArray(is));

        // Runtime properties templates are parsed once here only to check them. A malformed file
        // makes Properties.load throw, which fails construction, not a later request.
        if (DruidConfigFile.FileType.RUNTIME_PROPERTIES.equals(configFile.getFileType())) {
          try (InputStream is2 = new ByteArrayInputStream(configFile.getContents())) {
            // Verify that the loaded file parses as properties
            Properties props = new Properties();
            props.load(is2);
          }
        }

        log.debug("Loaded [%s]", configFile.getFilePath());
      }
    }

    return configFiles;
  }

  /**
   * Should not throw exceptions for missing assets; prefer to fill in with best guesses instead.
   */
  protected byte[] generateCustomConfigFile(
      Cluster cluster,
      Account account,
      ConfigRequestBody configRequestBody,
      DruidConfigFile configFile
  ) throws IOException
  {
    // Lowercased once and passed to every generator. A null instance type throws
    // NullPointerException here, before any file is built.
    final String instanceType = configRequestBody.getInstanceType().toLowerCase();

    // Routes each file to its generator by file type. Types without a case, such as MAIN_CONFIG
    // and SCRIPT, fall through to the default and return the template unchanged.
    switch (configFile.getFileType()) {
      case RUNTIME_PROPERTIES:
        return generateCustomRuntimePropertiesFile(cluster, account, instanceType, configFile, configRequestBody);
      case JETSET_PROPERTIES:
        return generateCustomJetsetPropertiesFile(cluster, account, instanceType, configFile);
      case JVM_CONFIG:
        return generateCustomJvmConfigFile(cluster, account, instanceType, configFile, configRequestBody);
      case PIVOT_LICENSE:
        return maybeGenerateImplyLicense(account, cluster);
      case PIVOT_CONFIG:
        return generateCustomPivotConfigFile(cluster, account, configRequestBody, configFile);
      case SUPERVISE:
        return generateCustomSuperviseFile(cluster, configRequestBody, configFile);
      case TRUSTSTORE:
        return generateTruststore(cluster, configRequestBody, configFile);
      case KEYSTORE:
        return generateKeystore(cluster, configRequestBody, configFile);
      case METADATA_TLS_CERT:
        return generateMetadataStoreTlsCert(cluster);
      case METADATA_CLIENT_CERT:
        return generateMetadataStoreClientCert(cluster);
      case METADATA_CLIENT_KEY:
        return generateMetadataStoreClientKey(cluster);
      case GOOGLE_KEY_JSON:
        return generateGoogleKeyJson(cluster);
      case LOGGING_CONFIG:
        return generateLoggingConfigFile();
      case ROLE_MAPPING:
        return generateRoleMappingConfigFile(cluster);
      case PEON_POD_TEMPLATE:
        // The tier number is parsed from the template's own path by the utility. The default
        // generatePeonPodTemplateFile ignores it and returns no bytes.
        return generatePeonPodTemplateFile(
            cluster,
            account,
            K8sIngestionUtils.tierNumberFromPeonPodTemplatePath(configFile.getFilePath())
        );
      case LOG4J:
        return generateCustomLog4jFile(cluster, account, instanceType, configFile, configRequestBody);
      default:
        return configFile.getContents();
    }
  }

  @SuppressFBWarnings("RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE")
  private byte[] generateCustomJetsetPropertiesFile(
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile
  ) throws IOException
  {
    // Only customize the properties file if the account has region information
    if (account == null || account.getRegion() == null) {
      // Without an account or region, the template is returned byte for byte, with no endpoint,
      // signature or encryption settings added.
      return configFile.getContents();
    }

    try (
        InputStream is = new ByteArrayInputStream(configFile.getContents());
        ByteArrayOutputStream os = new ByteArrayOutputStream()
    ) {
      // Works on a fresh Properties copy, so the shared template bytes are never changed.
      Properties props = new Properties();
      props.load(is);

      // The endpoint is set only when the region defines one; otherwise the template value, if
      // any, stays.
      if (account.getRegion().getS3Endpoint() != null) {
        props.setProperty("s3service.s3-endpoint", account.getRegion().getS3Endpoint());
      }

      // With S3_SIGNATURE_V2 enabled the value is AWS2; otherwise it is AWS4-HMAC-SHA256.
      boolean useSignatureV2 = FeatureFlag.enabledForCluster(
          cluster,
          FeatureFlags.S3_SIGNATURE_V2,
          refreshableConstants
      );
      props.setProperty(
          "storage-service.request-signature-version",
          useSignatureV2 ? "AWS2" : "AWS4-HMAC-SHA256"
      );

      // Encryption is turned on unless the cluster's deep storage explicitly sets it to false. A
      // null cluster, null deep storage or null flag all result in AES256.
      if (cluster == null
          || cluster.getDeepStorage() == null
          || cluster.getDeepStorage().isUseEncryption() == null
          || cluster.getDeepStorage().isUseEncryption()) {
        props.setProperty("s3service.server-side-encryption", "AES256");
      }

      // Properties.store writes the comment header, then a timestamp line, then the entries in
      // hash order, so output bytes differ between calls even for the same input.
      props.store(
          os,
          String.format(
              "Generated config: service [%s] / clusterId [%s] / instanceType [%s]",
              configFile.getServiceType(),
              cluster != null ? cluster.getClusterId() : "null",
              instanceType
          )
      );
      return os.toByteArray();
    }
  }

  /**
   * Serializes the merged properties from generateCustomRuntimeProperties with a header naming the
   * service, cluster id and instance type.
   */
  private byte[] generateCustomRuntimePropertiesFile(
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {

    Properties props = generateCustomRuntimeProperties(
        cluster,
        account,
        instanceType,
        configFile,
        configRequestBody
    );

    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      props.store(
          os,
          String.format(
              "Generated config: service [%s] / clusterId [%s] / instanceType [%s]",
              configFile.getServiceType(),
              cluster.getClusterId(),
              instanceType
          )
      );

      return os.toByteArray();
    }
  }

  /**
   * Builds runtime properties by layering, where a later step overwrites an earlier one for the
   * same key: template, version defaults per service, fixed directories, tier service name,
   * platform values, cluster-defined values, feature flags, user values, scheduler thread tuning,
   * profiling, license. The thread tuning runs after user values, so it sees and may adjust
   * user-set thread counts.
   */
  protected Properties generateCustomRuntimeProperties(
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {
    try (InputStream is = new ByteArrayInputStream(configFile.getContents())) {
      Properties props = new Properties();
      props.load(is);

      // Apply custom config overrides
      DruidConfiguration druidConfiguration = DruidConfiguration.getForImplyVersion(
          cluster.getImplyVersionFull(), refreshableConstants);

      if (druidConfiguration != null) {
        // Service types without a case here, such as PIVOT or NONE, get no version defaults.
        switch (configFile.getServiceType()) {
          case COMMON:
            if (druidConfiguration.getCommonRuntimeProperties() != null) {
              druidConfiguration.getCommonRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case BROKER:
            if (druidConfiguration.getBrokerRuntimeProperties() != null) {
              druidConfiguration.getBrokerRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case COORDINATOR:
            if (druidConfiguration.getCoordinatorRuntimeProperties() != null) {
              druidConfiguration.getCoordinatorRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case HISTORICAL:
            if (druidConfiguration.getHistoricalRuntimeProperties() != null) {
              druidConfiguration.getHistoricalRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case MIDDLE_MANAGER:
            if (druidConfiguration.getMiddleManagerRuntimeProperties() != null) {
              druidConfiguration.getMiddleManagerRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case INDEXER:
            if (druidConfiguration.getIndexerRuntimeProperties() != null) {
              druidConfiguration.getIndexerRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case OVERLORD:
            if (druidConfiguration.getOverlordRuntimeProperties() != null) {
              druidConfiguration.getOverlordRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case ROUTER:
            if (druidConfiguration.getRouterRuntimeProperties() != null) {
              druidConfiguration.getRouterRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case COLD_BROKER:
            if (druidConfiguration.getColdBrokerRuntimeProperties() != null) {
              druidConfiguration.getColdBrokerRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case COLD_HISTORICAL:
            if (druidConfiguration.getColdHistoricalRuntimeProperties() != null) {
              druidConfiguration.getColdHistoricalRuntimeProperties().forEach(props::setProperty);
            }
            break;
          case PEON:
            if (druidConfiguration.getPeonRuntimeProperties() != null) {
              druidConfiguration.getPeonRuntimeProperties().forEach(props::setProperty);
            }
            break;
        }
      }

      // Both task-running services share /mnt/tmp as their task base directory, which replaces any
      // earlier value.
      if (ImmutableList.of(ServiceType.MIDDLE_MANAGER, ServiceType.INDEXER).contains(configFile.getServiceType())) {
        props.setProperty("druid.indexer.task.baseDir", "/mnt/tmp");
      }

      // Extension and Hadoop dependency directories are fixed in the common file, matching the
      // install layout the other generators point at.
      if (configFile.getServiceType().equals(ServiceType.COMMON)) {
        props.setProperty(
            "druid.extensions.hadoopDependenciesDir",
            "/opt/imply/hadoop-dependencies"
        );
        props.setProperty("druid.extensions.directory", "/opt/imply/extensions");
      }

      // Set data tier if defined
      Integer instanceTier = configRequestBody.getInstanceTier();
      // Only tiers above 1 rename the service. Example: tier 3 on a historical gives
      // "druid/historical/tier3", while a null tier or tier 1 keeps the template's name.
      if (instanceTier != null && instanceTier > 1) {
        if (configFile.getServiceType().equals(ServiceType.HISTORICAL)) {
          props.setProperty("druid.service", String.format("druid/historical/tier%d", instanceTier));
        } else if (configFile.getServiceType().equals(ServiceType.MIDDLE_MANAGER)) {
          props.setProperty("druid.service", String.format("druid/middleManager/tier%d", instanceTier));
        } else if (configFile.getServiceType().equals(ServiceType.INDEXER)) {
          props.setProperty("druid.service", String.format("druid/indexer/tier%d", instanceTier));
        }
      }

      // From here on, each step may overwrite keys set by earlier steps, so the call order fixes
      // precedence.
      addPlatformSpecificRuntimeProperties(props, cluster, account, instanceType, configFile, configRequestBody);
      addClusterDefinedProperties(props, cluster, account, configFile, instanceType, configRequestBody);
      addFeatureFlagDefinedProperties(props, cluster, configFile);
      addUserDefinedProperties(props, cluster, configFile, configRequestBody);
      maybeAddQuerySchedulerNumThreadsConfiguration(props, cluster, configFile);
      maybeAddContinuousProfilingRuntimeProperties(props, cluster, account, configFile, configRequestBody);
      maybeAddImplyLicense(props, cluster, account, configFile);
      return props;
    }
  }

  /**
   * Subclasses add platform-specific runtime properties. It runs before cluster, feature flag and
   * user properties, so those can override it.
   */
  protected abstract void addPlatformSpecificRuntimeProperties(
      Properties props,
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  );

  /**
   * Returns the names of the emitters it configured. Here that is at most "clarity", and only when
   * credentials exist. The caller uses the result to decide whether to load the emitter extension.
   */
  protected Set<String> addEmittersToProperties(
      Properties props,
      Cluster cluster,
      Account account,
      String instanceType,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {
    // Only a true result, meaning credentials were found, leads to druid.emitter being set to
    // clarity.
    boolean addedClarity = maybeAddClarityConfiguration(props, cluster, account, instanceType, configRequestBody);
    if (addedClarity) {
      props.setProperty("druid.emitter", "clarity");
      return ImmutableSet.of("clarity");
    }
    return ImmutableSet.of();
  }

  /**
   * Adds properties derived from the cluster model. The outer check passes for every file that
   * reaches it from generateCustomRuntimeProperties, since only runtime properties files come
   * through there.
   */
  @VisibleForTesting
  protected void addClusterDefinedProperties(
      Properties props,
      Cluster cluster,
      Account account,
      DruidConfigFile configFile,
      String instanceType,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {
    if (DruidConfigFile.FileType.RUNTIME_PROPERTIES.equals(configFile.getFileType())) {
      if (ServiceType.COMMON.equals(configFile.getServiceType())) {
        // Emitters are configured first because their result decides, within addExtensions,
        // whether clarity-emitter is in the load list.
        boolean clarityEnabled = addEmittersToProperties(props, cluster, account, instanceType, configRequestBody).contains("clarity");
        addDefaultQueryContextValues(props, account);
        addMetadataStorage(props, cluster);
        addDeepStorage(props, cluster);
        addExtensions(props, cluster, clarityEnabled);
        addHadoopDependencies(props, cluster);
        maybeAddTlsConfiguration(props, cluster);
        maybeAddAuthenticationConfiguration(props, cluster);
      }

      // The monitor list is stored as a JSON array string. Only these service types get one;
      // others keep their template value.
      if (ImmutableList.of(
          ServiceType.COMMON,
          ServiceType.HISTORICAL,
          ServiceType.BROKER,
          ServiceType.COLD_BROKER,
          ServiceType.COLD_HISTORICAL,
          ServiceType.OVERLORD
      ).contains(configFile.getServiceType())) {
        props.setProperty(
            "druid.monitoring.monitors",
            objectMapper.writeValueAsString(
                getMonitorsProperty(
                    cluster,
                    configFile.getServiceType(),
                    configRequestBody
                )
            )
        );
      }

      // Brokers log each query request through slf4j, with request and query context values put
      // into the MDC.
      if (ImmutableList.of(ServiceType.BROKER, ServiceType.COLD_BROKER).contains(configFile.getServiceType())) {
        props.setProperty("druid.request.logging.type", "slf4j");
        props.setProperty("druid.request.logging.setMDC", "true");
        props.setProperty("druid.request.logging.setContextMDC", "true");
      }

      if (ServiceType.HISTORICAL.equals(configFile.getServiceType())) {
        // The first tier is named _default_tier; higher tiers use _tierX based on the tier number.
        // If the InstanceTier has a name set, that name overrides the default.
        int dataTier = ((configRequestBody.getInstanceTier() != null) && (configRequestBody.getInstanceTier() > 0)) ? configRequestBody.getInstanceTier() : 1;
        props.setProperty("druid.server.tier", dataTier == 1 ? "_default_tier" : String.format("_tier%s", dataTier));
        InstanceTier instanceTier = cluster.getDataInstanceTiers() == null ? null : cluster.getDataInstanceTiers().get(dataTier);
        if (instanceTier != null) {
          props.setProperty("druid.server.tier", instanceTier.getName());
          props.setProperty("druid.server.priority", Integer.toString(instanceTier.getPriority()));
        }
      }

      // These services get the deep storage's durable storage locations for the cluster's version.
      // This step assumes the cluster has deep storage configured.
      if (ServiceType.OVERLORD.equals(configFile.getServiceType()) ||
          ServiceType.MIDDLE_MANAGER.equals(configFile.getServiceType()) ||
          ServiceType.PEON.equals(configFile.getServiceType()) ||
          ServiceType.BROKER.equals(configFile.getServiceType())) {
        props.putAll(cluster.getDeepStorage().getMSQEDurableStorageLocationProperties(cluster.getImplyVersionFull()));
      }
    }
  }

  /**
   * Hook for subclasses. The base class adds nothing.
   */
  protected void addDefaultQueryContextValues(Properties props, Account account)
  {
    // no-op by default; subclasses may add context values based on the account
  }

  /**
   * Builds the fully qualified monitor class names for one service. The package prefix is chosen
   * by version. Example: on a version with Apache packaging, the first entry is
   * "org.apache.druid.java.util.metrics.JvmMonitor".
   */
  protected List<String> getMonitorsProperty(
      Cluster cluster,
      ServiceType serviceType,
      ConfigRequestBody configRequestBody
  )
  {
    // The Apache packaging check comes first, then the older druid package, and anything older
    // falls back to com.metamx.
    String utilMetricsPackage = useApachePackaging(cluster) ?
                                "org.apache.druid.java.util.metrics" :
                                useDruidPackageForMonitorClassName(cluster) ?
                                "io.druid.java.util.metrics" :
                                "com.metamx.metrics";

    List<String> monitors = new ArrayList<>();
    // JvmMonitor is always first in the list, for every service type.
    monitors.add(String.format("%s.JvmMonitor", utilMetricsPackage));

    // Imply version decides between OshiSysMonitor and SysMonitor
    if (cluster.getImplyVersionFull().getComparableVersion()
        .compareTo(Constants.MIN_IMPLY_VERSION_OSHI_MONITOR) >= 0) {
      // Versions at or above the OSHI threshold get OshiSysMonitor directly. Older versions go
      // through maybeAddSysMonitor, which subclasses can override to leave it out.
      monitors.add(String.format("%s.OshiSysMonitor", utilMetricsPackage));
    } else {
      maybeAddSysMonitor(
          monitors,
          String.format("%s.SysMonitor", utilMetricsPackage),
          cluster,
          configRequestBody
      );
    }

    // Server metric classes have only two package choices; older versions use the io.druid prefix.
    String serverMetricsPackage = useApachePackaging(cluster) ? "org.apache.druid.server.metrics" :
                                  "io.druid.server.metrics";

    if (cluster.getImplyVersionFull().getComparableVersion()
        .compareTo(Constants.MIN_IMPLY_VERSION_SERVICE_STATUS_MONITOR_NON_POLARIS) >= 0) {
      // This monitor's name always uses the Apache package, whatever prefix was chosen above.
      monitors.add("org.apache.druid.server.metrics.ServiceStatusMonitor");
    }

    // Historical metrics apply only to the two historical types.
    if (ImmutableList.of(ServiceType.HISTORICAL, ServiceType.COLD_HISTORICAL).contains(serviceType)) {
      monitors.add(String.format("%s.HistoricalMetricsMonitor", serverMetricsPackage));
    }

    // Peons, brokers and historicals report query count stats.
    if (ImmutableList.of(ServiceType.BROKER, ServiceType.COLD_BROKER, ServiceType.HISTORICAL, ServiceType.COLD_HISTORICAL, ServiceType.PEON).contains(
        serviceType)) {
      monitors.add(String.format("%s.QueryCountStatsMonitor", serverMetricsPackage));
    }

    // Cache monitoring requires both a high enough version and a broker or historical type.
    if (cluster.getImplyVersionFull().getComparableVersion()
        .compareTo(Constants.MIN_IMPLY_VERSION_CACHE_MONITORING) >= 0
        && ImmutableList.of(ServiceType.HISTORICAL, ServiceType.COLD_HISTORICAL, ServiceType.BROKER, ServiceType.COLD_BROKER).contains(serviceType)) {
      monitors.add("org.apache.druid.client.cache.CacheMonitor");
    }

    // Task slot stats are reported only from the overlord, and only on versions that support it.
    if (ServiceType.OVERLORD.equals(serviceType) &&
        cluster.getImplyVersionFull().getComparableVersion()
            .compareTo(Constants.MIN_IMPLY_VERSION_TASK_SLOT_COUNT_STATS_MONITOR) >= 0) {
      monitors.add("org.apache.druid.server.metrics.TaskSlotCountStatsMonitor");
    }
    return monitors;
  }

  /**
   * Adds the given SysMonitor name. Subclasses can override this to skip it or add it
   * conditionally.
   */
  protected void maybeAddSysMonitor(
      List<String> monitors,
      String sysMonitor,
      Cluster cluster,
      ConfigRequestBody configRequestBody
  )
  {
    monitors.add(sysMonitor);
  }

  /**
   * Returns false when the cluster's version has no comparable form.
   */
  protected boolean useDruidPackageForMonitorClassName(
      Cluster cluster
  )
  {
    ImplyVersion myImplyVersion = cluster.getImplyVersionFull();
    return (myImplyVersion.getComparableVersion() != null
            && myImplyVersion.getComparableVersion()
            .compareTo(Constants.EARLIEST_VERSION_MONITORS_IN_DRUID_PACKAGE) >= 0);
  }

  /**
   * Sets only the storage type. Connection settings are added elsewhere.
   */
  private void addMetadataStorage(
      Properties props,
      Cluster cluster
  )
  {
    // Clusters without metadata storage, or with no type set, leave the template value unchanged.
    if (cluster == null
        || cluster.getMetadataStorage() == null
        || cluster.getMetadataStorage().getMetadataType() == null) {
      return;
    }

    props.setProperty("druid.metadata.storage.type", cluster.getMetadataStorage().getMetadataType());
  }

  /**
   * Returns false when the version cannot be compared, so old naming is used.
   */
  private boolean useApachePackaging(
      Cluster cluster
  )
  {
    ImplyVersion myImplyVersion = cluster.getImplyVersionFull();

    return (myImplyVersion.getComparableVersion() != null
            && myImplyVersion.getComparableVersion().compareTo(Constants.EARLIEST_VERSION_APACHE_PACKAGING) >= 0);
  }

  /**
   * Copies deep storage's segment and indexing log location properties; a cluster without deep
   * storage adds none.
   */
  private void addDeepStorage(Properties props, Cluster cluster)
  {
    if (cluster == null || cluster.getDeepStorage() == null) {
      return;
    }

    props.putAll(cluster.getDeepStorage().getSegmentLocationProperties());
    props.putAll(cluster.getDeepStorage().getIndexingLogLocationProperties());
  }

  /**
   * Starts from an empty set; subclasses can call the other overload to seed names.
   */
  protected void addExtensions(Properties props, Cluster cluster, boolean loadClarityEmitter) throws IOException
  {
    addExtensions(props, cluster, loadClarityEmitter, new HashSet<>());
  }

  /**
   * Builds druid.extensions.loadList from the version's base list, then removes or adds names for
   * TLS, auth, the emitter, storage types, the cluster list, user extensions and feature flags.
   * The result is a JSON array whose order is not fixed.
   */
  protected void addExtensions(
      Properties props,
      Cluster cluster,
      boolean loadClarityEmitter,
      Set<String> extensionLoadList
  ) throws IOException
  {
    DruidExtensions druidExtensions = DruidExtensions.getForImplyVersion(
        cluster.getImplyVersionFull(),
        refreshableConstants
    );
    // Without a base list for the version, TLS and auth changes are skipped entirely, and only the
    // additions below apply.
    if (druidExtensions != null && druidExtensions.getBaseLoadList() != null) {
      extensionLoadList.addAll(druidExtensions.getBaseLoadList());

      // A null useTls falls back to the class default. For example, with the default true and a
      // null flag the TLS extension stays; an explicit false removes it.
      if ((cluster.isUseTls() == null && !areTlsAndAuthenticationEnabledByDefault()) || (cluster.isUseTls() != null && !cluster.isUseTls())) {
        // remove TLS extension if user has opted out
        extensionLoadList.remove("simple-client-sslcontext");
      }

      // Same null handling as TLS. Opting out removes both security extensions, while opting in
      // adds whatever the auth configurator lists for the cluster.
      if ((cluster.isUseAuthentication() == null && !areTlsAndAuthenticationEnabledByDefault()) || (cluster.isUseAuthentication() != null && !cluster.isUseAuthentication())) {
        // remove BASIC/IMPLY authentication extensions if user has opted out
        extensionLoadList.remove("druid-basic-security");
        extensionLoadList.remove("imply-druid-security");
      } else {
        extensionLoadList.addAll(clusterAuthConfigurator.getExtensions(cluster));
      }
    }

    // Explicitly removing clarity-emitter when it is not loaded also drops it if the base list
    // included it.
    if (loadClarityEmitter) {
      extensionLoadList.add("clarity-emitter");
    } else {
      extensionLoadList.remove("clarity-emitter");
    }

    // Exactly one storage extension is added, matching the deep storage subtype. Other or null
    // deep storage adds none.
    if (cluster.getDeepStorage() instanceof HdfsDeepStorage) {
      extensionLoadList.add("druid-hdfs-storage");
    } else if (cluster.getDeepStorage() instanceof S3DeepStorage) {
      extensionLoadList.add("druid-s3-extensions");
    } else if (cluster.getDeepStorage() instanceof GCSDeepStorage) {
      extensionLoadList.add("druid-google-extensions");
    } else if (cluster.getDeepStorage() instanceof AzureDeepStorage) {
      extensionLoadList.add("druid-azure-extensions");
    }

    // PostgreSQL also removes the MySQL extension, in case the base list carried it.
    if (cluster.getMetadataStorage() instanceof MySqlMetadataStorage) {
      extensionLoadList.add("mysql-metadata-storage");
    } else if (cluster.getMetadataStorage() instanceof PostgreSqlMetadataStorage) {
      extensionLoadList.add("postgresql-metadata-storage");
      extensionLoadList.remove("mysql-metadata-storage");
    }

    // Cluster, user extension and feature flag names are added last, so they cannot be removed by
    // the rules above.
    if (cluster.getExtensionLoadList() != null) {
      extensionLoadList.addAll(cluster.getExtensionLoadList());
    }

    if (cluster.getUserExtensions() != null) {
      extensionLoadList.addAll(cluster.getUserExtensions().keySet());
    }

    // emptyIfNull lets feature flags without user extensions contribute nothing.
    FeatureFlag.getForCluster(cluster, refreshableConstants)
               .forEach(x -> extensionLoadList.addAll(
                   CollectionUtils.emptyIfNull(x.getUserExtensions()))
               );

    props.setProperty("druid.extensions.loadList", objectMapper.writeValueAsString(extensionLoadList));
  }

  /**
   * Writes the version's default Hadoop coordinates as a JSON array. With no catalog this gives
   * "[]".
   */
  private void addHadoopDependencies(
      Properties props,
      Cluster cluster
  ) throws IOException
  {
    Set<String> defaultHadoopCoordinates = new HashSet<>();

    DruidExtensions druidExtensions = DruidExtensions.getForImplyVersion(
        cluster.getImplyVersionFull(),
        refreshableConstants
    );
    if (druidExtensions != null && druidExtensions.getDefaultHadoopCoordinates() != null) {
      defaultHadoopCoordinates.addAll(druidExtensions.getDefaultHadoopCoordinates());
    }

    props.setProperty(
        "druid.indexer.task.defaultHadoopCoordinates",
        objectMapper.writeValueAsString(defaultHadoopCoordinates)
    );
  }

  protected boolean maybeAddClarityConfiguration(
      Properties props,
      Cluster cluster,
      Account account,
      String instanceType,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {
    Optional<Pair<String, String>> clarityBasicAuthCredentials = getClarityBasicAuthCredentials(account);
    if (!clarityBasicAuthCredentials.isPresent()) {
      return false;
    }

    props.setProperty(
        "druid.emitter.clarity.recipientBaseUrl",
        String.format("%s/%s", config.getClarityCollectorBaseUrl(), clarityBasicAuthCredentials.get().lhs)
    );
    props.setProperty(
        "druid.emitter.clarity.basicAuthentication",
        String.format("%s:%s", clarityBasicAuthCredentials.get().lhs, clarityBasicAuthCredentials.get().rhs)
    );
    props.setProperty("druid.emitter.clarity.clusterName", cluster.getClusterId());
    props.setProperty(
        "druid.emitter.clarity.context",
        objectMapper.writeValueAsString(getClarityEmitterContext(cluster, account, instanceType))
    );
    return true;
  }

  /**
   * Builds the emitter context. Configured additional context is merged after the fixed keys and
   * overwrites any of them on a clash. ImmutableMap.of throws NullPointerException if any value,
   * such as the account name, is null.
   */
  protected Map<String, String> getClarityEmitterContext(Cluster cluster, Account account, String instanceType)
  {
    Map<String, String> context = new HashMap<>();
    context.putAll(ImmutableMap.of(
        "implyInstanceType", instanceType,
        "implyAccountId", account.getAccountId(),
        "implyAccountName", account.getName(),
        "implyClusterName", cluster.getName(),
        "implyRegion", account.getRegion() == null ? Region.NONE.getName() : account.getRegion().getName()
    ));
    context.putAll(MapUtils.emptyIfNull(config.getAdditionalClarityContext()));
    return context;
  }

  /**
   * Account credentials are used only when both user and password are non-empty. Otherwise both
   * configured defaults must be non-empty, or the result is empty. A null account throws here.
   */
  private Optional<Pair<String, String>> getClarityBasicAuthCredentials(Account account)
  {
    String clarityUser, clarityPassword;

    // Use account's custom default Clarity collector, if present
    if (!Strings.isNullOrEmpty(account.getClarityUser()) && !Strings.isNullOrEmpty(account.getClarityPassword())) {
      clarityUser = account.getClarityUser();
      clarityPassword = account.getClarityPassword();
    } else {
      // Use default Clarity collector if no account override and config values present
      if (Strings.isNullOrEmpty(config.getClarityDefaultUser())
          || Strings.isNullOrEmpty(config.getClarityDefaultPassword())) {
        return Optional.empty();
      }

      clarityUser = config.getClarityDefaultUser();
      clarityPassword = config.getClarityDefaultPassword();
    }
    return Optional.of(Pair.of(clarityUser, clarityPassword));
  }

  /**
   * Add continuous profiling opts to provided configs to run any provided Imply service with the
   * profiling agent.
   */
  public String maybeAppendContinuousProfilingJvmConfigs(Cluster cluster, Account account)
  {
    // Returns the JVM lines for the profiling agent: a credentials property and a -javaagent line,
    // each ending with a newline. It returns an empty string when the flag is off or no
    // credentials exist.
    final boolean isFeatureEnabled = FeatureFlag.enabledForCluster(
        cluster,
        FeatureFlags.CONTINUOUS_PROFILING,
        refreshableConstants
    );

    if (!isFeatureEnabled) {
      return "";
    }

    Optional<Pair<String, String>> clarityBasicAuthCredentials = getClarityBasicAuthCredentials(account);
    if (!clarityBasicAuthCredentials.isPresent()) {
      return "";
    }

    List<String> agentJvmConfigs = new ArrayList<>();
    agentJvmConfigs.add(String.format(
        "-DclarityProfiling.credentials=%s:%s",
        clarityBasicAuthCredentials.get().lhs,
        clarityBasicAuthCredentials.get().rhs
    ));

    appendContinuousProfilingJvmConfigs(cluster, agentJvmConfigs);

    return String.join("\n", agentJvmConfigs).concat("\n");
  }

  /**
   * If continuous profiling feature flag is enabled for a cluster, adds continuous profiling configuration
   * properties to the middleManager runtime.properties file and attaches the agent to peon JVMs.
   */
  public void maybeAddContinuousProfilingRuntimeProperties(
      Properties props, Cluster cluster, Account account, DruidConfigFile configFile, ConfigRequestBody configRequestBody)
  {
    // Only the middleManager file is changed, because its fork properties and javaOptsArray are
    // what peons start with.
    boolean correctServiceType = configFile.getServiceType().equals(ServiceType.MIDDLE_MANAGER);
    boolean isFeatureEnabled = correctServiceType && FeatureFlag.enabledForCluster(
        cluster,
        FeatureFlags.CONTINUOUS_PROFILING,
        refreshableConstants
    );
    if (!correctServiceType || !isFeatureEnabled) {
      return;
    }

    Optional<Pair<String, String>> clarityBasicAuthCredentials = getClarityBasicAuthCredentials(account);
    if (!clarityBasicAuthCredentials.isPresent()) {
      return;
    }

    // Credentials are passed to forked peons through a fork property, set before the options array
    // is parsed.
    props.setProperty(
        "druid.indexer.fork.property.clarityProfiling.credentials",
        String.format("%s:%s", clarityBasicAuthCredentials.get().lhs, clarityBasicAuthCredentials.get().rhs)
    );

    // an array for new opts is built off of user provided opts if present.
    String indexerJavaOptsConfig = props.getProperty("druid.indexer.runner.javaOptsArray", "[]");
    // A missing array defaults to "[]". Existing user options are kept and the agent is appended
    // after them. If parsing fails, only the warning is logged and the credentials property set
    // above stays.
    try {
      List<String> indexerJavaOpts = objectMapper.readerForListOf(String.class).readValue(indexerJavaOptsConfig);

      // add the -javaAgent config to the new java opts array
      appendContinuousProfilingJvmConfigs(cluster, indexerJavaOpts);

      // set the new java opts array to the provided props file
      String updatedIndexerJavaOptsConfig = objectMapper.writeValueAsString(indexerJavaOpts);
      props.setProperty("druid.indexer.runner.javaOptsArray", updatedIndexerJavaOptsConfig);
    }
    catch (JsonProcessingException e) {
      log.warn("Unable to read 'druid.indexer.runner.javaOptsArray' into an array, skipping profiler for peons");
    }
  }

  /**
   * Picks the agent path by version. Newest versions use the versionless bundled jar, middle
   * versions the bundled jar named by config, and older ones the downloaded jar under
   * /opt/imply/user.
   */
  private void appendContinuousProfilingJvmConfigs(Cluster cluster, List<String> javaOpts)
  {
    if (cluster.isOnOrAfterVersion(Constants.MIN_IMPLY_VERSION_VERSIONLESS_CONTINUOUS_PROFILING)) {
      // i.e. "-javaagent:/opt/imply/extensions/imply-profiling/imply-profiling.jar"
      final String jarPath = String.format(
          "-javaagent:/opt/imply/extensions/imply-profiling/%s",
          PROFILING_JAR_VERSIONLESS_NAME
      );

      javaOpts.add(jarPath); // Include the path to the versionless jar.
    } else if (cluster.isOnOrAfterVersion(Constants.MIN_IMPLY_VERSION_BUNDLED_CONTINUOUS_PROFILING)) {
      // i.e. "-javaagent:/opt/imply/extensions/imply-profiling/<agent name>"
      final String jarPath = String.format(
          "-javaagent:/opt/imply/extensions/imply-profiling/%s",
          config.getContinuousProfilingAgentName()
      );

      javaOpts.add(jarPath);
    } else {
      // i.e. "-javaagent:/opt/imply/user/<agent name>"
      final String jarPath = String.format(
          "-javaagent:/opt/imply/user/%s",
          config.getContinuousProfilingAgentName()
      );

      javaOpts.add(jarPath);
    }
  }

  /**
   * If the feature flag is enabled and the user has clarity credentials, add the profiling agent to the list of files
   * we will download to the users cluster.
   */
  public List<UserFile> maybeGenerateContinuousProfilingAgentJar(Cluster cluster, Account account)
  {
    // Versions that bundle the agent return an empty list. Older versions get a download entry
    // only when the flag is on and credentials exist.
    List<UserFile> profilingAgent = new ArrayList<>();

    if (cluster.isOnOrAfterVersion(Constants.MIN_IMPLY_VERSION_BUNDLED_CONTINUOUS_PROFILING)) {
      // The agent is bundled for these versions.
      return profilingAgent;
    }

    final boolean profilingEnabled = FeatureFlag.enabledForCluster(cluster, FeatureFlags.CONTINUOUS_PROFILING, refreshableConstants);

    if (profilingEnabled) {
      Optional<Pair<String, String>> clarityBasicAuthCredentials = getClarityBasicAuthCredentials(account);
      if (clarityBasicAuthCredentials.isPresent()) {
        // The download path is the configured repo joined with the agent name by a slash, matching
        // the /opt/imply/user agent path used for older versions.
        profilingAgent.add(
            new UserFile(
                String.format(
                    "%s/%s",
                    config.getContinuousProfilingAgentRepo(),
                    config.getContinuousProfilingAgentName()
                )
            )
        );
      }
    }

    return profilingAgent;
  }

  /**
   * Adds TLS listener and client settings. It needs a keystore password, and returns without
   * changes when TLS is opted out, reading a null flag with the class default.
   */
  private void maybeAddTlsConfiguration(
      Properties props,
      Cluster cluster
  )
  {
    if (cluster == null
        || cluster.getSecurityConfiguration() == null
        || cluster.getSecurityConfiguration().getKeyStorePassword() == null) {
      return;
    }
    if ((cluster.isUseTls() == null && !areTlsAndAuthenticationEnabledByDefault()) || (cluster.isUseTls() != null && !cluster.isUseTls())) {
      return;
    }

    // Turning off the plaintext port and turning on the TLS port makes services listen on TLS
    // only.
    props.setProperty("druid.enablePlaintextPort", "false");
    props.setProperty("druid.enableTlsPort", "true");

    // Server keystore configuration
    props.setProperty("druid.server.https.keyStorePath", "/opt/imply/conf/druid/_common/keystore.jks");
    props.setProperty("druid.server.https.keyStoreType", "jks");
    props.setProperty("druid.server.https.certAlias", "druid");

    // Client configuration
    props.setProperty("druid.client.https.protocol", "TLSv1.2");
    props.setProperty("druid.client.https.trustStoreType", "jks");
    props.setProperty("druid.client.https.trustStorePath", "/opt/imply/conf/druid/_common/truststore.jks");
    props.setProperty("druid.client.https.trustStoreAlgorithm", "PKIX");

    SecurityConfiguration securityConfiguration = cluster.getSecurityConfiguration();
    // The one keystore password is used for the client truststore, the key manager and the server
    // keystore.
    props.setProperty("druid.client.https.trustStorePassword", securityConfiguration.getKeyStorePassword());
    props.setProperty("druid.server.https.keyManagerPassword", securityConfiguration.getKeyStorePassword());
    props.setProperty("druid.server.https.keyStorePassword", securityConfiguration.getKeyStorePassword());
  }

  /**
   * Adds authenticator and escalator properties from the auth configurator, unless the cluster has
   * no security configuration or has opted out of authentication.
   */
  public void maybeAddAuthenticationConfiguration(
      Properties props,
      Cluster cluster
  ) throws IOException
  {
    if (cluster == null || cluster.getSecurityConfiguration() == null) {
      return;
    }

    if ((cluster.isUseAuthentication() == null && !areTlsAndAuthenticationEnabledByDefault()) || (cluster.isUseAuthentication() != null && !cluster.isUseAuthentication())) {
      return;
    }

    props.putAll(clusterAuthConfigurator.getAuthenticatorProperties(cluster));
    props.putAll(clusterAuthConfigurator.getEscalatorProperties(cluster));
  }

  /**
   * Broker-only tuning, applied after user properties. When the reserveThreadsForNonQueryRequests
   * flag is present and the HTTP thread count parses above 1, it adds 5 reserved threads. Example:
   * 40 threads with the request limit on becomes 45, and scheduler threads becomes 39.
   */
  private void maybeAddQuerySchedulerNumThreadsConfiguration(
      Properties properties,
      Cluster cluster,
      DruidConfigFile configFile
  )
  {
    // Only applies to broker/cold broker
    if (!ImmutableList.of(ServiceType.BROKER, ServiceType.COLD_BROKER).contains(configFile.getServiceType())) {
      return;
    }

    // If 'druid.query.scheduler.numThreads' is already set, do NOT override it.
    // If 'druid.server.http.numThreads' is NOT set, we won't be able to infer a value for the scheduler, short circuit.
    String querySchedulerNumThreadsProperty = properties.getProperty("druid.query.scheduler.numThreads");
    if (querySchedulerNumThreadsProperty != null) {
      return;
    }
    String servNumThreadsPropKey = "druid.server.http.numThreads";
    String serverNumThreadsProperty = properties.getProperty(servNumThreadsPropKey);
    if (serverNumThreadsProperty == null) {
      return;
    }

    // A missing or unparsable request limit counts as false, so no thread is held back for it.
    boolean enableRequestLimit = Optional.ofNullable(properties.getProperty("druid.server.http.enableRequestLimit"))
                                         .map(p -> Boolean.parseBoolean(p))
                                         .orElse(false);

    // Only add the property if the reserveThreadsForNonQueryRequests feature flag is on
    List<FeatureFlag> featureFlags = FeatureFlag.getForCluster(cluster, refreshableConstants);
    // The flag is matched by its id string, and being in the cluster's flag list is enough to
    // apply it.
    FeatureFlag reserveThreadsForNonQueryRequests = featureFlags.stream()
                                                                .filter(f -> f.getId()
                                                                              .equals("reserveThreadsForNonQueryRequests"))
                                                                .findFirst()
                                                                .orElse(null);

    if (reserveThreadsForNonQueryRequests != null) {
      Integer serverNumThreads = Ints.tryParse(serverNumThreadsProperty);
      // account for additional request where limited
      Integer threadBuffer = enableRequestLimit ? 1 : 0;
      // Non-numeric values, and values of 1 or less, leave both properties unchanged.
      if (serverNumThreads != null && serverNumThreads > 1) {
        // reserve 5 threads for requests that are not part of the query API
        Integer newServerNumThreads = serverNumThreads + 5;
        properties.setProperty(
            servNumThreadsPropKey,
            String.valueOf(newServerNumThreads)
        );
        String newQuerySchedulerNumThreads = String.format("%d", serverNumThreads - threadBuffer);
        properties.setProperty("druid.query.scheduler.numThreads", newQuerySchedulerNumThreads);
      }
    }
  }

  /**
   * Should set a runtime property if an Imply License is needed. This can also be a no-op if the license is
   * delivered another way.
   */
  protected abstract void maybeAddImplyLicense(Properties props, Cluster cluster, Account account, DruidConfigFile druidConfigFile);

  /**
   * Applies each feature flag's properties for this service type in list order, so a later flag
   * overwrites an earlier one. JVM and container resource keys are skipped here; JVM keys are
   * handled in the JVM file instead.
   */
  private void addFeatureFlagDefinedProperties(Properties props, Cluster cluster, DruidConfigFile configFile)
  {
    for (FeatureFlag featureFlag : FeatureFlag.getForCluster(cluster, refreshableConstants)) {
      for (Map.Entry<String, Object> property : getFeatureFlagPropertiesForServiceType(featureFlag, configFile.getServiceType()).entrySet()) {
        if (property.getKey().startsWith("jvm.config") || property.getKey().startsWith("container.resources")) {
          continue;
        }

        // Null values are skipped, not removed, so the earlier value stays.
        if (property.getValue() != null) {
          String newValue = property.getValue().toString();
          Object previousValue = props.setProperty(property.getKey(), newValue);
          log.debug(
              "Overriding [%s->%s] with [%s->%s] for file [%s] in clusterId [%s] for feature flag [%s]",
              property.getKey(),
              previousValue,
              property.getKey(),
              newValue,
              configFile.getFilePath(),
              cluster.getClusterId(),
              featureFlag.getId()
          );
        }
      }
    }
  }

  /**
   * Returns the flag's map for this service's key, or an empty map. The stored map is returned as
   * is and cast unchecked to a string-keyed map.
   */
  private Map<String, Object> getFeatureFlagPropertiesForServiceType(FeatureFlag featureFlag, ServiceType serviceType)
  {
    Map<String, Object> serviceTypeProperties = new HashMap<>();
    if (featureFlag.getDruidProperties() == null) {
      return serviceTypeProperties;
    }
    String serviceTypeKey = DruidConfigFile.getCustomDruidPropertiesKey(serviceType);
    if (serviceTypeKey != null && featureFlag.getDruidProperties().get(serviceTypeKey) != null) {
      return (Map<String, Object>) featureFlag.getDruidProperties().get(serviceTypeKey);
    }
    return serviceTypeProperties;
  }

  /**
   * Applies the user's custom properties to a service's file. The common file is skipped because
   * the user's common properties are already merged into every service's map.
   */
  protected void addUserDefinedProperties(
      Properties props,
      Cluster cluster,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    if (ServiceType.COMMON.equals(configFile.getServiceType())) {
      return;
    }

    Map<String, Object> userProps = getUserDefinedPropertiesForService(
        cluster,
        configFile,
        configRequestBody
    );
    for (Map.Entry<String, Object> extraProperty : userProps.entrySet()) {
      // JVM and container resource keys belong elsewhere, so they never become runtime properties.
      if (extraProperty.getKey().startsWith("jvm.config") || extraProperty.getKey().startsWith("container.resources")) {
        continue;
      }

      if (extraProperty.getValue() != null) {
        final String newValue = extraProperty.getValue().toString();

        // A value equal to the unset marker removes the key, so users can delete a property that
        // earlier layers set.
        if (UNSET_PROPERTY.equals(extraProperty.getValue())) {
          Object previousValue = props.remove(extraProperty.getKey());
          log.debug(
              "Removing property [%s->%s] for file [%s] in clusterId [%s]",
              extraProperty.getKey(),
              previousValue,
              configFile.getFilePath(),
              cluster.getClusterId()
          );
        } else {
          Object previousValue = props.setProperty(extraProperty.getKey(), newValue);

          log.debug(
              "Overriding [%s->%s] with [%s->%s] for file [%s] in clusterId [%s]",
              extraProperty.getKey(),
              previousValue,
              extraProperty.getKey(),
              newValue,
              configFile.getFilePath(),
              cluster.getClusterId()
          );
        }
      }
    }
  }

  /**
   * Merges the user's custom properties in this order: common, then service, then service and
   * tier, so more specific keys win. The indexer reads the middleManager keys. A parse failure is
   * logged and returns an empty map.
   */
  private Map<String, Object> getUserDefinedPropertiesForService(
      Cluster cluster,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    Map<String, Object> allExtraDruidProperties = null;
    try {
      allExtraDruidProperties = Cluster.convertCustomDruidPropertiesToExtraDruidProperties(cluster.getCustomDruidProperties());
    }
    catch (Exception e) {
      log.warn(e, "Exception while parsing user-provided custom Druid configurations, continuing without config: %s", cluster.getCustomDruidProperties());
    }
    Map<String, Object> extraProps = new HashMap<>();

    if (allExtraDruidProperties == null) {
      return extraProps;
    }

    String commonDruidPropertiesKey = DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.COMMON);
    if (allExtraDruidProperties.get(commonDruidPropertiesKey) != null) {
      extraProps.putAll((Map<String, Object>) allExtraDruidProperties.get(commonDruidPropertiesKey));
    }

    // Indexer files reuse the middleManager's custom property keys.
    ServiceType effectiveServiceType = ServiceType.INDEXER.equals(configFile.getServiceType()) ? ServiceType.MIDDLE_MANAGER : configFile.getServiceType();
    String extraDruidPropertiesKey = DruidConfigFile.getCustomDruidPropertiesKey(effectiveServiceType);
    // A service with no custom properties key gets only the common properties.
    if (extraDruidPropertiesKey == null) {
      return extraProps;
    }

    if (allExtraDruidProperties.get(extraDruidPropertiesKey) != null) {
      extraProps.putAll((Map<String, Object>) allExtraDruidProperties.get(extraDruidPropertiesKey));
    }

    // Tier 1 and above get tier-specific properties, unlike the service renaming, which starts at
    // tier 2.
    if ((configRequestBody.getInstanceTier() != null) && (configRequestBody.getInstanceTier() > 0)) {
      Map<String, Object> tierProperties = (Map<String, Object>) allExtraDruidProperties.get(DruidConfigFile.getCustomDruidPropertiesKey(
          effectiveServiceType,
          ServiceTier.fromInteger(configRequestBody.getInstanceTier())
      ));
      if (tierProperties != null) {
        extraProps.putAll(tierProperties);
      }
    }
    return extraProps;
  }

  /**
   * Builds the JVM config by appending, in order: template text, version lines, platform lines,
   * feature flag lines, profiling agent lines and user lines. Each appended piece already ends
   * with a newline, so the template's own last line must end with one.
   */
  private byte[] generateCustomJvmConfigFile(
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    String fileContents = new String(configFile.getContents(), StandardCharsets.UTF_8);
    DruidConfiguration druidConfiguration = DruidConfiguration.getForImplyVersion(
        cluster.getImplyVersionFull(), refreshableConstants);

    if (druidConfiguration != null) {
      List<String> jvmConfigList = null;
      // COMMON, PIVOT and NONE have no version JVM list.
      switch (configFile.getServiceType()) {
        case BROKER:
          jvmConfigList = druidConfiguration.getBrokerJvmConfig();
          break;
        case COORDINATOR:
          jvmConfigList = druidConfiguration.getCoordinatorJvmConfig();
          break;
        case HISTORICAL:
          jvmConfigList = druidConfiguration.getHistoricalJvmConfig();
          break;
        case MIDDLE_MANAGER:
          jvmConfigList = druidConfiguration.getMiddleManagerJvmConfig();
          break;
        case INDEXER:
          jvmConfigList = druidConfiguration.getIndexerJvmConfig();
          break;
        case OVERLORD:
          jvmConfigList = druidConfiguration.getOverlordJvmConfig();
          break;
        case ROUTER:
          jvmConfigList = druidConfiguration.getRouterJvmConfig();
          break;
        case COLD_BROKER:
          jvmConfigList = druidConfiguration.getColdBrokerJvmConfig();
          break;
        case COLD_HISTORICAL:
          jvmConfigList = druidConfiguration.getColdHistoricalJvmConfig();
          break;
        case PEON:
          jvmConfigList = druidConfiguration.getPeonJvmConfig();
          break;
      }

      if (jvmConfigList != null) {
        // Lines are joined with newlines and a final newline is added so the next piece starts on
        // its own line.
        fileContents = fileContents.concat(String.join("\n", jvmConfigList)).concat("\n");
      }
    }

    fileContents = fileContents.concat(appendPlatformSpecificJvmConfig(cluster, instanceType, configFile, configRequestBody));
    fileContents = fileContents.concat(appendFeatureFlagDefinedJvmConfig(cluster, configFile));
    fileContents = fileContents.concat(maybeAppendContinuousProfilingJvmConfigs(cluster, account));
    fileContents = fileContents.concat(appendUserDefinedJvmConfig(cluster, configFile, configRequestBody));
    return fileContents.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Appends JVM config overrides that are driven by instance type from InstanceTypeHelper.
   *
   * Prefer overriding {@link #getJvmConfigFromInstanceType(Cluster, DruidInstanceTypeConfigItem)} if possible.
   */
  protected String appendInstanceSpecificJvmConfig(
      Cluster cluster,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    // Looks up the config item for this cluster, instance type and service type and renders its
    // JVM lines.
    DruidInstanceTypeConfigItem typeSpecificConfigs = getInstanceTypeHelper().getDruidInstanceTypeConfigItem(
        cluster,
        instanceType,
        configFile.getServiceType()
    );
    // Subclasses can override this rendering step alone.
    return getJvmConfigFromInstanceType(cluster, typeSpecificConfigs);
  }

  /**
   * Returns one line per JVM entry with a trailing newline, or an empty string when there is no
   * item or no list.
   */
  protected String getJvmConfigFromInstanceType(Cluster cluster, DruidInstanceTypeConfigItem typeSpecificConfigs)
  {
    return (typeSpecificConfigs != null && typeSpecificConfigs.getJvmConfig() != null) ?
        String.join("\n", typeSpecificConfigs.getJvmConfig()).concat("\n") :
        "";
  }

  /**
   * Subclasses supply platform JVM lines, placed after the version lines and before feature flag
   * and user lines.
   */
  protected abstract String appendPlatformSpecificJvmConfig(
      Cluster cluster,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  );

  /**
   * Only values are written; the key just needs the jvm.config prefix. Example: a flag entry
   * "jvm.config.heap" with value "-Xmx4g" adds the line "-Xmx4g".
   */
  private String appendFeatureFlagDefinedJvmConfig(Cluster cluster, DruidConfigFile configFile)
  {
    List<String> additionalParams = new ArrayList<>();
    for (FeatureFlag featureFlag : FeatureFlag.getForCluster(cluster, refreshableConstants)) {
      for (Map.Entry<String, Object> property : getFeatureFlagPropertiesForServiceType(featureFlag, configFile.getServiceType()).entrySet()) {
        if (property.getKey().startsWith("jvm.config")) {
          // String.valueOf turns a null value into the text "null" instead of skipping it.
          additionalParams.add(String.valueOf(property.getValue()));
          log.debug(
              "Appending [%s] to file [%s] in clusterId [%s] for feature flag [%s]",
              property.getValue(),
              configFile.getFilePath(),
              cluster.getClusterId(),
              featureFlag.getId()
          );
        }
      }
    }
    return additionalParams.isEmpty() ? "" : String.join("\n", additionalParams).concat("\n");
  }

  /**
   * Same rule as for feature flags, but using the user's merged common, service and tier
   * properties.
   */
  protected String appendUserDefinedJvmConfig(Cluster cluster, DruidConfigFile configFile, ConfigRequestBody configRequestBody)
  {
    List<String> additionalParams = new ArrayList<>();

    Map<String, Object> userProps = getUserDefinedPropertiesForService(
        cluster,
        configFile,
        configRequestBody
    );
    for (Map.Entry<String, Object> extraProperty : userProps.entrySet()) {
      if (extraProperty.getKey().startsWith("jvm.config")) {
        additionalParams.add(String.valueOf(extraProperty.getValue()));
        log.debug(
            "Appending [%s] to file [%s] in clusterId [%s]",
            extraProperty.getValue(),
            configFile.getFilePath(),
            cluster.getClusterId()
        );
      }
    }
    return additionalParams.isEmpty() ? "" : String.join("\n", additionalParams).concat("\n");
  }

  /**
   * Should generate an Imply License file. See generateCustomConfigFile() for requirements.
   */
  protected byte[] maybeGenerateImplyLicense(Account account, Cluster cluster)
  {
    // Write license, otherwise use placeholder contents (via return null)
    return account.getLicenseKey() != null ? account.getLicenseKey().getBytes(StandardCharsets.UTF_8) : null;
  }

  /**
   * Adds an admin basic-auth token to Pivot's connection only when an initial admin password
   * exists.
   */
  protected void addDefaultDbAuthTokenToFixedConnection(
      Cluster cluster,
      Map<String, Object> fixedConnection
  )
  {
    if (cluster.getSecurityConfiguration() != null && cluster.getSecurityConfiguration().getInitialDruidAdminPassword() != null) {
      Map<String, String> defaultDbAuthToken = new HashMap<>();
      defaultDbAuthToken.put("type", "basic-auth");
      defaultDbAuthToken.put("username", "admin");
      defaultDbAuthToken.put("password", cluster.getSecurityConfiguration().getInitialDruidAdminPassword());
      fixedConnection.put("defaultDbAuthToken", defaultDbAuthToken);
    }
  }

  /**
   * Copies the cluster's HMAC secret into the Pivot config, under implyTokenSecret.
   */
  protected void addHmacSecret(
      Cluster cluster,
      Map<String, Object> config
  )
  {
    if (cluster.getSecurityConfiguration() != null && cluster.getSecurityConfiguration().getHmacSecret() != null) {
      config.put("implyTokenSecret", cluster.getSecurityConfiguration().getHmacSecret());
    }
  }

  /**
   * Builds the Pivot YAML from the template: local host settings, a fixed Druid connection with
   * optional TLS material, health checks, then version, cluster, map and platform overrides, and
   * finally the user's YAML.
   */
  public byte[] generateCustomPivotConfigFile(
      Cluster cluster,
      Account account,
      ConfigRequestBody configRequestBody,
      DruidConfigFile configFile
  ) throws IOException
  {
    try (
        InputStream is = new ByteArrayInputStream(configFile.getContents());
        ByteArrayOutputStream os = new ByteArrayOutputStream()
    ) {
      Map<String, Object> configMap = yamlMapper.readValue(is, new TypeReference<Map<String, Object>>() {
      });

      // druidHost is set only when both nested maps already exist in the template.
      Map<String, Object> settingsLocation = (Map<String, Object>) configMap.get("settingsLocation");
      if (settingsLocation != null) {
        Map<String, Object> initialSettings = (Map<String, Object>) settingsLocation.get("initialSettings");
        if (initialSettings != null) {
          initialSettings.put("druidHost", "localhost:8082");
        }
      }

      // If TLS, the certificate is part of cert+key holder.
      final boolean useTls = (
                               ((cluster.isUseTls() == null && areTlsAndAuthenticationEnabledByDefault()) || (cluster.isUseTls() != null && cluster.isUseTls()))
                               && cluster.getSecurityConfiguration() != null);

      Map<String, Object> fixedConnection = new HashMap<>();
      fixedConnection.put("name", "druid");
      fixedConnection.put("type", "druid");
      String localRouterHost = String.format(
          "%s:%s",
          configRequestBody.getMyPrivateIpAddress(),
          useTls ? "9088" : "8888"
      );
      fixedConnection.put("host", localRouterHost);

      if (useTls) {
        SecurityConfiguration securityConfiguration = cluster.getSecurityConfiguration();
        String pemEncodedRootCertificate = new String(
            TLSUtils.writePemBytes(
                "CERTIFICATE",
                securityConfiguration.getRootCertificate()
            )
        );

        // If no server certificate is found for this request, serverHttpsOptions is left out, but
        // the connection still uses TLS and the CA list.
        CertAndKeyHolder certAndKeyHolder = certificateCache.getServerCertificateAndKeys(configRequestBody);
        if (certAndKeyHolder != null) {
          // The certificate sent to Pivot server is certificate chain: [cert, intermediate, parent intermediates]
          List<String> certificateChain = new ArrayList<>();
          // The chain is ordered leaf, then intermediate, then any parent intermediates.
          certificateChain.add(
              new String(
                  TLSUtils.writePemBytes(
                      "CERTIFICATE",
                      certAndKeyHolder.getCertificate()
                  )
              )
          );
          certificateChain.add(
              new String(
                  TLSUtils.writePemBytes(
                      "CERTIFICATE",
                      securityConfiguration.getIntermediateCertificate()
                  )
              )
          );

          if (securityConfiguration.getParentIntermediateCertificates() != null) {
            for (byte[] intermediateCert : securityConfiguration.getParentIntermediateCertificates()) {
              certificateChain.add(
                  new String(
                      TLSUtils.writePemBytes(
                          "CERTIFICATE",
                          intermediateCert
                      )
                  )
              );
            }
          }

          // Pivot server config only takes the server's certificate and private key.
          String pemEncodedServerPrivateKey = new String(
              TLSUtils.writePemBytes(
                  "PRIVATE KEY",
                  certAndKeyHolder.getPrivateKey()
              )
          );

          // The chain PEMs are joined with no separator. The root goes under "ca" and the server's
          // private key under "key".
          configMap.put(
              "serverHttpsOptions",
              ImmutableMap.of(
                  "cert", Joiner.on("").join(certificateChain),
                  "ca", pemEncodedRootCertificate,
                  "key", pemEncodedServerPrivateKey
              )
          );
        }

        fixedConnection.put("protocol", "tls");
        List<String> rootCAs = new ArrayList<>();
        rootCAs.add(pemEncodedRootCertificate);
        // Extra root certificates from the service's security config are trusted along with the
        // cluster's root.
        if (securityConfig.getAlternateRootCertificates() != null) {
          for (byte[] cert : securityConfig.getAlternateRootCertificates()) {
            rootCAs.add(new String(TLSUtils.writePemBytes("CERTIFICATE", cert)));
          }
        }

        fixedConnection.put(
            "ca",
            rootCAs
        );
      }
      addDefaultDbAuthTokenToFixedConnection(cluster, fixedConnection);
      // The connection is stored as the only fixed connection, replacing any in the template.
      configMap.put("fixedConnections", ImmutableList.of(fixedConnection));

      addHmacSecret(cluster, configMap);

      // Add Pivot healthchecks for additional local services
      configMap.put(
          "additionalServiceHealthChecks",
          useTls ?
          ImmutableList.of(
              "https://localhost:9088/status/health",
              "https://localhost:8282/status/health"
          ) :
          ImmutableList.of(
              "http://localhost:8888/status/health",
              "http://localhost:8082/status/health"

          )
      );

      // Overrides are deep merged in this order: version config, cluster Pivot config, map config,
      // the platform hook, then the user's YAML.
      PivotConfiguration pivotConfiguration = PivotConfiguration.getForImplyVersion(
          cluster.getImplyVersionFull(),
          refreshableConstants
      );

      if (pivotConfiguration != null && pivotConfiguration.getConfig() != null) {
        io.imply.cloud.util.MapUtils.deepMerge(configMap, pivotConfiguration.getConfig());
      }

      if (cluster.getPivot() != null) {
        io.imply.cloud.util.MapUtils.deepMerge(configMap, cluster.getPivot().getConfig());
      }

      if (cluster.getMapbox() != null) {
        io.imply.cloud.util.MapUtils.deepMerge(configMap, cluster.getMapbox().getConfig());
      }

      addPlatformSpecificPivotConfiguration(configMap, cluster, account);

      // Apply custom Pivot config overrides
      try {
        // User Pivot YAML that is blank is skipped. YAML that fails to parse is logged and
        // skipped, so the rest of the file is still written.
        if (cluster.getCustomDruidProperties() != null && StringUtils.isNotBlank(cluster.getCustomDruidProperties().get(ServiceType.PIVOT.getCustomDruidPropertiesKey()))) {
          Map<String, Object> userPivotConfigs = yamlMapper.readValue(
              cluster.getCustomDruidProperties().get(ServiceType.PIVOT.getCustomDruidPropertiesKey()),
              new TypeReference<Map<String, Object>>() {
              }
          );
          io.imply.cloud.util.MapUtils.deepMerge(configMap, userPivotConfigs);
        }
      }
      catch (Exception e) {
        log.warn(
            e,
            "Exception while parsing user-provided Pivot configuration as YAML, continuing without config: %s",
            cluster.getCustomDruidProperties().get(ServiceType.PIVOT.getCustomDruidPropertiesKey())
        );
      }

      yamlMapper.writeValue(os, configMap);
      return os.toByteArray();
    }
  }

  /**
   * Hook for platform-specific Pivot settings; it runs before the user's YAML is merged.
   */
  protected void addPlatformSpecificPivotConfiguration(
      Map<String, Object> configMap,
      Cluster cluster,
      Account account
  )
  {
    // no-op by default
  }

  /**
   * Hook for adding platform-specific lines to the generated supervise file after each node type's
   * Druid services.
   */
  protected void addPlatformSpecificServiceToSupervise(
      StringBuilder contents,
      ImplyNodeType nodeType,
      Cluster cluster
  )
  {
    // no-op by default
  }

  /**
   * Only druid.conf is generated: a verify line, then one line per Druid service for each node
   * type in the request. Other supervise files, or a request with no service types, get the
   * template.
   */
  private byte[] generateCustomSuperviseFile(
      Cluster cluster,
      ConfigRequestBody configRequestBody,
      DruidConfigFile configFile
  )
  {
    // this assumes that the "overall" supervise child .conf file is only referred to as "druid"
    if (!configFile.getFilePath().endsWith("druid.conf") || configRequestBody.getServiceTypes() == null) {
      // other supervise conf files are returned as-is
      return configFile.getContents();
    }

    StringBuilder contents = new StringBuilder();
    contents.append(":verify bin/verify-java\n");

    for (String serviceTypeStr : configRequestBody.getServiceTypes()) {
      // Unknown service type strings are skipped, not rejected.
      ImplyNodeType nodeType = ImplyNodeType.fromString(serviceTypeStr);
      if (nodeType == null) {
        continue;
      }
      switch (nodeType.getNodeServiceType()) {
        case MASTER:
          appendDruidServiceToSupervise(contents, "coordinator");
          appendDruidServiceToSupervise(contents, "overlord");
          addPlatformSpecificServiceToSupervise(contents, nodeType, cluster);
          break;
        case DATA:
          appendDruidServiceToSupervise(contents, "historical");
          addPlatformSpecificServiceToSupervise(contents, nodeType, cluster);
          break;
        case QUERY:
          appendDruidServiceToSupervise(contents, "router");
          appendDruidServiceToSupervise(contents, "broker");
          addPlatformSpecificServiceToSupervise(contents, nodeType, cluster);
          break;
        case INGEST:
          // Druid also supports peon nodes, but because they're on-demand, they don't get a supervise file
          appendDruidServiceToSupervise(contents, useIndexerInsteadOfMiddleManager(cluster) ? "indexer" : "middleManager");
          addPlatformSpecificServiceToSupervise(contents, nodeType, cluster);
          break;
        case COLD_TIER_DATA:
          appendDruidServiceToSupervise(contents, "coldHistorical");
          addPlatformSpecificServiceToSupervise(contents, nodeType, cluster);
          break;
        case COLD_TIER_QUERY:
          appendDruidServiceToSupervise(contents, "coldBroker");
          addPlatformSpecificServiceToSupervise(contents, nodeType, cluster);
          break;
      }
    }


    return contents.toString().getBytes();
  }

  /**
   * One line per service. Example: "historical" produces "historical bin/run-druid historical
   * /opt/imply/conf".
   */
  protected void appendDruidServiceToSupervise(StringBuilder contents, String serviceName)
  {
    contents.append(String.format(
        "%1$s %2$s %1$s %3$s\n",
        serviceName,
        "bin/run-druid",
        "/opt/imply/conf"
    ));
  }

  /**
   * True when the cluster has USE_INDEXERS enabled. It affects the grove supervise file name and
   * the ingest services in druid.conf.
   */
  protected boolean useIndexerInsteadOfMiddleManager(Cluster cluster)
  {
    return FeatureFlag.enabledForCluster(cluster, FeatureFlags.USE_INDEXERS, refreshableConstants);
  }

  /**
   * Generate Java "keystore" for druid java servers
   */
  protected abstract byte[] generateKeystore(
      Cluster cluster,
      ConfigRequestBody configRequestBody,
      DruidConfigFile configFile
  );

  /**
   * Generate Java "truststore"
   */
  protected abstract byte[] generateTruststore(
      Cluster cluster,
      ConfigRequestBody configRequestBody,
      DruidConfigFile configFile
  );

  /**
   * Generate the certificate in PEM format that a Druid metadata store uses
   */
  private byte[] generateMetadataStoreTlsCert(Cluster cluster)
  {
    // A missing or empty certificate returns null, which leaves the file out of the bundle.
    if (cluster.getMetadataStorage() == null ||
        cluster.getMetadataStorage().getTlsCert() == null ||
        cluster.getMetadataStorage().getTlsCert().isEmpty()) {
      return null;
    }

    return cluster.getMetadataStorage().getTlsCert().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Generate the client certificate used to connect to the Druid metadata store.
   */
  protected abstract byte[] generateMetadataStoreClientCert(Cluster cluster);

  /**
   * Generate the client key used to connect to the Druid metadata store.
   */
  protected abstract byte[] generateMetadataStoreClientKey(Cluster cluster);

  /**
   * Only GCS deep storage with a non-empty JSON key yields bytes; all other cases return null, so
   * the file is omitted.
   */
  private byte[] generateGoogleKeyJson(Cluster cluster)
  {
    DeepStorage storage = cluster.getDeepStorage();
    if (storage instanceof GCSDeepStorage) {
      GCSDeepStorage gcsStorage = ((GCSDeepStorage) storage);
      if (Strings.isNullOrEmpty(gcsStorage.getJsonKey())) {
        return null;
      }
      return gcsStorage.getJsonKey().getBytes(StandardCharsets.UTF_8);
    }
    return null;
  }

  private byte[] generateLoggingConfigFile()
  {
    // Fixed content, the same for every cluster.
    return "u127.0.0.1\ns100000000\nn10\nN5\n".getBytes(StandardCharsets.UTF_8);
  }

  private byte[] generateRoleMappingConfigFile(Cluster cluster) throws IOException
  {
    // A version without a role mapping returns null, so roles.json is left out.
    DruidRoleMapping roleMapping = DruidRoleMapping.getForImplyVersion(cluster.getImplyVersionFull(), refreshableConstants);
    return roleMapping != null ? objectMapper.writeValueAsString(roleMapping.getRoles()).getBytes(StandardCharsets.UTF_8) : null;
  }

  protected byte[] generatePeonPodTemplateFile(Cluster cluster, Account account, Integer tierNumber)
  {
    // The default returns no bytes, so the pod template is left out unless a subclass overrides
    // this.
    return new byte[0];
  }

  protected byte[] generateCustomLog4jFile(
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile druidConfigFile,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {
    // The default returns the log4j2 template unchanged.
    return druidConfigFile.getContents();
  }

  public List<DruidConfigFile> getConfigFiles(Cluster cluster)
  {
    // The cluster is ignored here: every cluster gets the same shared list.
    return configFiles;
  }

  /**
   * Not supported by default; subclasses provide the helm chart values overrides.
   **/
  public String generateClusterHelmValueOverrides(
      Cluster cluster,
      Account account
  )
  {
    // The base class always throws; only subclasses produce helm overrides.
    throw new UnsupportedOperationException();
  }

  protected RefreshableConstants getRefreshableConstants()
  {
    // Exposes the shared constants to subclasses.
    return refreshableConstants;
  }

  protected InstanceTypeHelper getInstanceTypeHelper()
  {
    // Exposes the instance type helper, which appendInstanceSpecificJvmConfig uses; subclasses
    // reach it through this accessor.
    return instanceTypeHelper;
  }
}
