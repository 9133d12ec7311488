/*
 * Supplies the on-premises versions of the base configurator's hooks. The main one builds each
 * node's init YAML: packages to deploy, environment, supervised services with HTTP health probes,
 * and node metadata. The others fill Druid runtime properties for ZooKeeper and a MySQL or
 * PostgreSQL metadata store, reshape the UI configuration map, and produce TLS truststore,
 * keystore and client-cert bytes for that store. Most cluster-taking hooks first check that the
 * cluster is an OnPremCluster and throw ISE otherwise. User file paths are rewritten to URLs on
 * the manager repository host placeholder unless the application config turns rewriting off.
 */
package io.imply.cloud.onprem.configurator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.ConfigServerConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.configurator.CertificateCache;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.configurator.authenticator.ClusterAuthConfigurator;
import io.imply.cloud.guice.annotations.Yaml;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.model.druid.GCSDeepStorage;
import io.imply.cloud.model.metadatastorage.MetadataStorage;
import io.imply.cloud.model.metadatastorage.MySqlMetadataStorage;
import io.imply.cloud.model.metadatastorage.PostgreSqlMetadataStorage;
import io.imply.cloud.model.zookeeper.ExternalZooKeeper;
import io.imply.cloud.onprem.config.OnPremManagerConfig;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.tls.TLSUtils;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.RefreshableConstantsUpdater;
import io.imply.cloud.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

public class OnPremConfiguratorManager extends ConfiguratorManager
{
  /**
   * Source of the on-prem settings read below: license key, syslog switch, agent etc directory,
   * and the service user and group.
   */
  private final OnPremManagerConfig managerConfig;
  /**
   * Resolves the cluster's master hosts in sorted order for the ZooKeeper ensemble environment
   * entries.
   */
  private final ClusterNodesHelper clusterNodesHelper;

  @Inject
  public OnPremConfiguratorManager(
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
      OnPremManagerConfig managerConfig,
      ClusterNodesHelper clusterNodesHelper,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  ) throws IOException
  {
    // Most collaborators are handed to the base class; config, applicationConfig and yamlMapper
    // used in this class come from there.
    super(
        objectMapper,
        yamlMapper,
        refreshableConstantsUpdater,
        refreshableConstantsConfig,
        accountDataManager,
        clusterDataManager,
        entityStateDataManager,
        config,
        certificateCache,
        securityConfig,
        applicationConfig,
        clusterAuthConfigurator,
        refreshableConstants,
        instanceTypeHelper
    );
    this.managerConfig = managerConfig;
    this.clusterNodesHelper = clusterNodesHelper;
  }

  /**
   * Builds the Grove init YAML for the node described by the request.
   */
  public String generateGroveInit(Cluster cluster, ConfigRequestBody configRequestBody)
  {
    // Only on-prem clusters are accepted, and any other Cluster subtype fails fast with ISE naming
    // its runtime class; a null cluster fails with NullPointerException while the message is
    // built.
    if (!(cluster instanceof OnPremCluster)) {
      throw new ISE("Expecting object type [OnPremCluster] but found [%s]", cluster.getClass().getName());
    }
    String implyBundleId = cluster.getImplyVersionFull().getBundleId();
    boolean runZK = false;

    // build grove init file
    Map<String, Object> groveInit = new HashMap<>();
    // The node name joins the camel-cased node type of each requested service type, at the
    // request's instance tier, with '/' in request order, so two service types give a name like
    // "first/second".
    groveInit.put(
        "name",
        configRequestBody.getServiceTypes().stream()
                         .map(x -> ImplyNodeType.fromServiceTypeAndTier(x, configRequestBody.getInstanceTier()).camelCasedName())
                         .collect(Collectors.joining("/"))
    );

    // The cluster's bundle id is always deployed first, and extra deploys from config follow in
    // their given order.
    List<String> packages = new ArrayList<>();
    packages.add(implyBundleId);
    if (runZK) {
      packages.add("zk-3.7.1-fc402757");
    }
    if (config.getAdditionalGroveDeploys() != null) {
      packages.addAll(config.getAdditionalGroveDeploys());
    }
    groveInit.put("deploy", packages);

    Map<String, String> env = new HashMap<>();
    if (runZK) {
      List<String> sortedZkHosts = clusterNodesHelper.getSortedMasterHosts(cluster.getClusterId());
      int zkId = -1;
      StringBuilder zkEnsemble = new StringBuilder();
      for (int i = 0; i < sortedZkHosts.size(); i++) {
        if (sortedZkHosts.get(i).equals(configRequestBody.getMyPrivateIpAddress())) {
          zkId = i + 1;
        }
        zkEnsemble.append(i + 1).append(':').append(sortedZkHosts.get(i)).append(":2888:3888");
        if (i + 1 < sortedZkHosts.size()) {
          zkEnsemble.append(',');
        }
      }
      env.put("IMPLY_ZK_JAVAOPTS", "-server -Xms512m -Xmx512m -XX:+ExitOnOutOfMemoryError -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=/mnt/tmp/zk.hprof");
      env.put("IMPLY_ZK_DATADIR", "/mnt/var/zk/data");
      env.put("IMPLY_ZK_CONFDIR", "/mnt/var/zk/conf");
      env.put("IMPLY_ZK_DISTDIR", "apache-zookeeper-3.7.1-bin");
      env.put("IMPLY_ZK_ENSEMBLE", zkEnsemble.toString());
      env.put("IMPLY_ZK_MYID", Integer.toString(zkId));
    }
    // The credentials path is set only when the GCS deep storage has a JSON key; a null or empty
    // key adds nothing.
    if (cluster.getDeepStorage() instanceof GCSDeepStorage) {
      GCSDeepStorage deepStorage = (GCSDeepStorage) cluster.getDeepStorage();
      if (!Strings.isNullOrEmpty(deepStorage.getJsonKey())) {
        env.put("GOOGLE_APPLICATION_CREDENTIALS", "/opt/imply/conf/google/key.json");
      }
    }
    // Config entries are applied after the built-in ones, so a same-named config entry overrides
    // them; LOGVIEW_CONFIG is put afterwards and overrides a config entry of that name.
    if (config.getAdditionalGroveEnv() != null) {
      env.putAll(config.getAdditionalGroveEnv());
    }
    if (cluster.isLogviewSupported()) {
      // Joins the directory and file name with one slash, so an agent etc directory of /etc/agent
      // gives /etc/agent/logview.yaml.
      env.put("LOGVIEW_CONFIG", String.format("%s/%s", managerConfig.getAgentEtcDirectory(), "logview.yaml"));
    }
    groveInit.put("env", env);

    Map<String, Map<String, Object>> services = new HashMap<>();
    List<String> implyRun = generateImplyRunCommand(cluster);
    List<HashMap<String, String>> druidHealthProbes = generateDruidHealthProbes(configRequestBody, cluster);
    // The main service pairs the supervise command with one HTTP health probe per Druid process
    // the node runs.
    services.put("imply", ImmutableMap.of("healthProbe", ImmutableMap.of("http", druidHealthProbes), "run", implyRun));
    if (cluster.isLogviewSupported()) {
      services.put("logview", ImmutableMap.of("run", ImmutableList.of("--", "logview")));
    }
    if (runZK) {
      services.put("zk-server", ImmutableMap.of("run", ImmutableList.of("bin/zk-server")));
    }
    // Configured extra services are put last, so an entry named imply or logview replaces the
    // built-in service of that name.
    if (config.getAdditionalGroveServiceRunArgs() != null) {
      for (Map.Entry<String, List<String>> entry : config.getAdditionalGroveServiceRunArgs().entrySet()) {
        services.put(entry.getKey(), ImmutableMap.of("run", entry.getValue()));
      }
    }
    groveInit.put("services", services);

    groveInit.put("user", managerConfig.getGroveServiceUser());
    groveInit.put("group", managerConfig.getGroveServiceGroup());

    // Metadata repeats the node types as a list rather than the '/'-joined name, plus the bundle
    // id, product version and the cluster's id and version.
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("implyNodeTypes", configRequestBody.getServiceTypes().stream()
                                                    .map(x -> ImplyNodeType.fromServiceTypeAndTier(x, configRequestBody.getInstanceTier()).camelCasedName())
                                                    .collect(Collectors.toList()));
    metadata.put("implyBundleId", implyBundleId);
    metadata.put("implyVersion", cluster.getImplyVersionFull().getVersion());
    metadata.put("clusterId", cluster.getClusterId());
    metadata.put("clusterVersion", cluster.getVersion());
    groveInit.put("metadata", metadata);

    // Serialization failure is wrapped unchecked, so callers see a RuntimeException rather than
    // JsonProcessingException.
    try {
      return yamlMapper.writeValueAsString(groveInit);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the argument list for the bundle's supervise launcher: a leading "--", the launcher
   * path inside the bundle, the supervise config file via -c, /mnt/var via -d and 40 via -t, then
   * the logging flag.
   */
  protected List<String> generateImplyRunCommand(Cluster cluster)
  {
    ImmutableList.Builder<String> builder = ImmutableList.<String>builder()
                                                         .add("--")
                                                         .add(String.format("%s/bin/supervise", cluster.getImplyVersionFull().getBundleId()))
                                                         .add("-c")
                                                         .add("/opt/imply/conf/supervise/druid.conf")
                                                         .add("-d")
                                                         .add("/mnt/var")
                                                         .add("-t")
                                                         .add("40");
    // With syslog enabled svlogd is pointed at the logging config file; otherwise the bare
    // --svlogd flag is passed.
    if (managerConfig.isSyslogEnabled()) {
      builder.add("--svlogd-conf").add("/opt/imply/conf/logging/logging-config");
    } else {
      builder.add("--svlogd");
    }
    return builder.build();
  }

  /**
   * Merges per-service properties from getPlatformSpecificDruidProperties and, for the common file
   * only, adds the ZooKeeper host list, an optional base path, and the metadata-store settings.
   */
  protected void addPlatformSpecificRuntimeProperties(
      Properties props,
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    if (!(cluster instanceof OnPremCluster)) {
      throw new ISE("Expecting object type [OnPremCluster] but found [%s]", cluster.getClass().getName());
    }
    OnPremCluster onPremCluster = (OnPremCluster) cluster;
    ServiceType serviceType = configFile.getServiceType();
    Map<String, String> druidPropertiesForInstanceAndServiceType = getPlatformSpecificDruidProperties(
        cluster,
        instanceType,
        serviceType,
        cluster.getImplyVersionFull().getComparableVersion(),
        configRequestBody
    );
    // putAll runs first, so the ZooKeeper and metadata entries set below override same-named
    // platform properties.
    props.putAll(druidPropertiesForInstanceAndServiceType);
    if (ServiceType.COMMON.equals(serviceType)) {
      // add to common.runtime.properties
      props.setProperty("druid.zk.service.host", onPremCluster.getZkServerHosts());
      // Applies only to an external ZooKeeper with a non-null base path; the stripped path gets
      // one leading slash, so a stripped base of druid/prod gives /druid/prod and
      // /druid/prod/discovery.
      if (onPremCluster.getZooKeeper() instanceof ExternalZooKeeper && ((ExternalZooKeeper) onPremCluster.getZooKeeper()).getBasePath() != null) {
        String basePath = ((ExternalZooKeeper) onPremCluster.getZooKeeper()).getBasePath();
        props.setProperty("druid.zk.paths.base", String.format("/%s", StringUtils.stripLeadingAndTrailingSlashes(basePath)));
        props.setProperty("druid.discovery.curator.path", String.format("/%s/discovery", StringUtils.stripLeadingAndTrailingSlashes(basePath)));
      }

      // A null metadata storage here fails with NullPointerException inside
      // addMetadataStorageProperties.
      addMetadataStorageProperties(props, onPremCluster.getMetadataStorage());
    }
  }

  /**
   * Query nodes also supervise the UI server started by bin/run-pivot; data nodes add either an
   * indexer or a middleManager, chosen by useIndexerInsteadOfMiddleManager.
   */
  protected void addPlatformSpecificServiceToSupervise(StringBuilder contents, ImplyNodeType nodeType, Cluster cluster)
  {
    if (ImplyNodeType.QUERY.equals(nodeType)) {
      contents.append(String.format("pivot %s %s%n", "bin/run-pivot", "/opt/imply/conf"));
    }
    if (ImplyNodeType.DATA.equals(nodeType)) {
      appendDruidServiceToSupervise(contents, useIndexerInsteadOfMiddleManager(cluster) ? "indexer" : "middleManager");
    }
  }

  protected Map<String, String> getPlatformSpecificDruidProperties(
      Cluster cluster,
      String instanceType,
      ServiceType serviceType,
      ComparableVersion comparableVersion,
      ConfigRequestBody configRequestBody
  )
  {
    // Always empty here, so addPlatformSpecificRuntimeProperties gets no extra per-service
    // properties from this hook.
    return ImmutableMap.of();
  }

  /**
   * Returns extra JVM option lines, each ending in a newline, after checking the cluster type like
   * the other hooks.
   */
  protected String appendPlatformSpecificJvmConfig(Cluster cluster, String instanceType, DruidConfigFile configFile, ConfigRequestBody configRequestBody)
  {
    if (!(cluster instanceof OnPremCluster)) {
      throw new ISE("Expecting object type [OnPremCluster] but found [%s]", cluster.getClass().getName());
    }
    // Older versions get the AWS region set explicitly to "us-east-1".
    if (cluster.getImplyVersionFull().getComparableVersion().compareTo(Constants.MIN_IMPLY_VERSION_AWS_REGION_PROPERTY) >= 0) {
      // At or above MIN_IMPLY_VERSION_AWS_REGION_PROPERTY only the direct-memory cap is returned;
      // below it the region flag follows as a second newline-terminated line.
      return "-XX:MaxDirectMemorySize=100000m\n";
    } else {
      return String.join(
          "\n",
          ImmutableList.of(
              "-XX:MaxDirectMemorySize=100000m",
              "-Daws.region=us-east-1"
          )
      ).concat("\n");
    }
  }

  /**
   * Only the common service file gets a license, and a null license adds no property.
   */
  protected void maybeAddImplyLicense(Properties properties, Cluster cluster, Account account, DruidConfigFile configFile)
  {
    if (ServiceType.COMMON != configFile.getServiceType()) {
      return;
    }

    byte[] implyLicense = maybeGenerateImplyLicense(account, cluster);
    if (implyLicense != null) {
      // The bytes are decoded as UTF-8, the same charset maybeGenerateImplyLicense uses to encode
      // a configured key.
      properties.setProperty("imply.license", new String(implyLicense, StandardCharsets.UTF_8));
    }
  }

  @Override
  protected byte[] maybeGenerateImplyLicense(Account account, Cluster cluster)
  {
    // A non-empty configured license key takes precedence; a null or empty key falls back to the
    // base class's license.
    if (managerConfig.getLicenseKey() != null && !managerConfig.getLicenseKey().isEmpty()) {
      return managerConfig.getLicenseKey().getBytes(StandardCharsets.UTF_8);
    }
    return super.maybeGenerateImplyLicense(account, cluster);
  }

  /**
   * Rewrites the UI configuration map for on-prem: ZooKeeper connection and path, a state store
   * backed by the metadata database, and the user mode; a null map or cluster leaves everything
   * unchanged.
   */
  protected void addPlatformSpecificPivotConfiguration(Map<String, Object> configMap, Cluster cluster, Account account)
  {
    if (configMap == null || cluster == null) {
      return;
    }

    if (!(cluster instanceof OnPremCluster)) {
      throw new ISE("Expecting object type [OnPremCluster] but found [%s]", cluster.getClass().getName());
    }
    OnPremCluster onPremCluster = (OnPremCluster) cluster;
    MetadataStorage metadataStorage = cluster.getMetadataStorage();
    if (metadataStorage == null) {
      throw new ISE("Cluster [metadataStorage] cannot be null or empty");
    }
    configMap.put("zookeeperConnection", onPremCluster.getZkServerHosts());
    // The ZooKeeper path is set only for an external ZooKeeper with a base path, as the stripped
    // base plus /pivot, e.g. /druid/prod/pivot.
    if (onPremCluster.getZooKeeper() instanceof ExternalZooKeeper && ((ExternalZooKeeper) onPremCluster.getZooKeeper()).getBasePath() != null) {
      configMap.put("zookeeperPath", String.format("/%s/pivot", StringUtils.stripLeadingAndTrailingSlashes(((ExternalZooKeeper) onPremCluster.getZooKeeper()).getBasePath())));
    }

    // Any sessionStore entry is dropped; an existing stateStore map is reused so its other keys
    // survive, and a non-Map value there fails with ClassCastException.
    configMap.remove("sessionStore");
    configMap.computeIfAbsent("stateStore", k -> new HashMap<>());
    Map<String, Object> stateStore = (Map<String, Object>) configMap.get("stateStore");

    // Only MySQL and PostgreSQL stores are accepted, typed mysql or pg; any other store throws
    // ISE.
    if (metadataStorage instanceof MySqlMetadataStorage || metadataStorage instanceof PostgreSqlMetadataStorage) {
      stateStore.put("type", metadataStorage instanceof MySqlMetadataStorage ? "mysql" : "pg");
    } else {
      throw new ISE("[%s] is not a supported Imply UI state store type", metadataStorage.getMetadataType());
    }

    // An existing connection map is reused; null user or password become empty strings, while
    // host, port and schema are copied as returned.
    stateStore.computeIfAbsent("connection", k -> new HashMap<>());
    Map<String, Object> connection = (Map<String, Object>) stateStore.get("connection");
    connection.put("host", metadataStorage.getHost());
    connection.put("port", metadataStorage.getPort());
    connection.put("user", metadataStorage.getUser() != null ? metadataStorage.getUser() : "");
    connection.put("password", metadataStorage.getPassword() != null ? metadataStorage.getPassword() : "");
    connection.put("database", metadataStorage.getSchema());

    // The ssl block is added only when it has content: a CA cert, a client cert and key pair (both
    // must be non-empty), or both.
    Map<String, Object> ssl = new HashMap<>();
    if (!Strings.isNullOrEmpty(metadataStorage.getTlsCert())) {
      ssl.put("ca", metadataStorage.getTlsCert());
    }
    if (!Strings.isNullOrEmpty(metadataStorage.getClientCert()) && !Strings.isNullOrEmpty(metadataStorage.getClientKey())) {
      ssl.put("cert", metadataStorage.getClientCert());
      ssl.put("key", metadataStorage.getClientKey());
    }
    if (ssl.size() > 0) {
      connection.put("ssl", ssl);
    }

    // fixedConnections must be a non-empty list holding at least one map whose type is druid;
    // otherwise ISE is thrown, and a non-List value fails with ClassCastException.
    if (configMap.get("fixedConnections") == null || ((List)configMap.get("fixedConnections")).isEmpty()) {
      throw new ISE("Expected to find [fixedConnections] in Pivot configuration but it doesn't exist");
    }

    Map<String, Object> fixedConnection = (Map<String, Object>) ((List) configMap.get("fixedConnections")).stream().filter(x -> "druid".equals(((Map) x).get("type"))).findFirst().orElse(null);

    if (fixedConnection == null) {
      throw new ISE("Expected to find 'druid' type in [fixedConnections] but it doesn't exist");
    }
    // userMode becomes native-users when authentication is on outside Kubernetes mode, header-user
    // in Kubernetes mode when getPivot() is null, and otherwise keeps whatever the map held.
    if (applicationConfig.useAuthentication() && !applicationConfig.isKubernetesMode()) {
      configMap.put("userMode", "native-users");
    } else if (applicationConfig.isKubernetesMode() && cluster.getPivot() == null) {
      configMap.put("userMode", "header-user");
    }
  }

  /**
   * Builds a truststore from the metadata store's CA cert with a fixed alias prefix and password;
   * returns null when there is no store or no cert, and checked failures are rethrown as
   * RuntimeException.
   */
  protected byte[] generateTruststore(Cluster cluster, ConfigRequestBody configRequestBody, DruidConfigFile configFile)
  {
    if (cluster.getMetadataStorage() != null && !Strings.isNullOrEmpty(cluster.getMetadataStorage().getTlsCert())) {
      try {
        return TLSUtils.generateClientTruststore(cluster.getMetadataStorage().getTlsCert(), "metadata-store-ca-", "implymanager");
      }
      catch (Exception e) {
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  /**
   * Only a MySQL store with both client cert and key gets a client keystore; every other case
   * returns null, and PostgreSQL client material comes from the two PEM and DER methods below.
   */
  protected byte[] generateKeystore(Cluster cluster, ConfigRequestBody configRequestBody, DruidConfigFile configFile)
  {
    if (cluster.getMetadataStorage() != null && cluster.getMetadataStorage() instanceof MySqlMetadataStorage) {
      MySqlMetadataStorage metadataStore = (MySqlMetadataStorage) cluster.getMetadataStorage();
      if (!Strings.isNullOrEmpty(metadataStore.getClientCert()) && !Strings.isNullOrEmpty(metadataStore.getClientKey())) {
        try {
          return TLSUtils.generateClientKeystore(metadataStore.getClientCert(), metadataStore.getClientKey(), "metadata-store-client-", "implymanager");
        }
        catch (Exception e) {
          Throwables.throwIfUnchecked(e);
          throw new RuntimeException(e);
        }
      }
    }
    return null;
  }

  /**
   * Returns the PostgreSQL client cert as UTF-8 bytes only when a client key is also set, the same
   * condition the key method uses, so both are returned or neither is.
   */
  protected byte[] generateMetadataStoreClientCert(Cluster cluster)
  {
    if (cluster.getMetadataStorage() != null && cluster.getMetadataStorage() instanceof PostgreSqlMetadataStorage) {
      PostgreSqlMetadataStorage metadataStore = (PostgreSqlMetadataStorage) cluster.getMetadataStorage();
      if (!Strings.isNullOrEmpty(metadataStore.getClientCert()) && !Strings.isNullOrEmpty(metadataStore.getClientKey())) {
        return cluster.getMetadataStorage().getClientCert().getBytes(StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  /**
   * Converts the PostgreSQL PEM client key to DER via TLSUtils, only when a client cert is also
   * set; checked failures are rethrown unchecked.
   */
  protected byte[] generateMetadataStoreClientKey(Cluster cluster)
  {
    if (cluster.getMetadataStorage() != null && cluster.getMetadataStorage() instanceof PostgreSqlMetadataStorage) {
      PostgreSqlMetadataStorage metadataStore = (PostgreSqlMetadataStorage) cluster.getMetadataStorage();
      if (!Strings.isNullOrEmpty(metadataStore.getClientCert()) && !Strings.isNullOrEmpty(metadataStore.getClientKey())) {
        try {
          return TLSUtils.generateClientDERFromPEM(metadataStore.getClientKey());
        }
        catch (Exception e) {
          Throwables.throwIfUnchecked(e);
          throw new RuntimeException(e);
        }
      }
    }
    return null;
  }

  protected boolean shouldSkipFile(DruidConfigFile file)
  {
    // A file is kept only when its platform is ANY or ONPREM; a null platform is skipped too,
    // since ImmutableSet.contains(null) returns false.
    return !ImmutableSet.of(Platform.ANY, Platform.ONPREM).contains(file.getPlatform());
  }

  protected boolean areTlsAndAuthenticationEnabledByDefault()
  {
    return false;
  }

  protected void maybeAddSysMonitor(List<String> monitors, String sysMonitor, Cluster cluster, ConfigRequestBody configRequestBody)
  {
    // nothing to do
  }

  protected List<UserFile> rewritePaths(
      Cluster cluster,
      List<UserFile> original,
      String accountId,
      Boolean isTLSEnabled,
      String instanceType
  )
  {
    if (applicationConfig.isSkipRewriteUrlForGroveServer()) {
      // do not rewrite the URLs if Grove server is used.
      return original;
    }

    // A null isTLSEnabled counts as false and gives http.
    String scheme = BooleanUtils.isTrue(isTLSEnabled) ? "https" : "http";
    return original.stream().map(x -> {
      try {
        URI uri = new URI(x.getPath());
        String[] fragments = uri.getPath().split("/");
        String filename = fragments[fragments.length - 1];
        String repository = x.getPath().substring(0, x.getPath().lastIndexOf(filename)).replaceAll("/+$", "");
        String rewritten;
        if ("manager".equals(uri.getScheme())) {
          rewritten = String.format("%s://%s/%s%s", scheme, "@MANAGER_REPO_HOST", "repo/", filename);
        } else {
          rewritten = String.format(
              "%s://%s/%s%s?%s=%s",
              scheme,
              "@MANAGER_REPO_HOST",
              "repo/",
              filename,
              "repo",
              URLEncoder.encode(repository, StringUtils.UTF8_STRING)
          );
        }
        return new UserFile(rewritten,
                            x.isClasspath(),
                            x.isUnpack(),
                            x.isExecutable(),
                            x.isHadoopDependency(),
                            x.isDruidExtension(),
                            x.getMetadata()
        );
      }
      catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
      catch (URISyntaxException e) {
        // A path that is not a valid URI stops the whole rewrite with IAE naming that path.
        throw new IAE(e, "Failed to parse [%s] as URI", x.getPath());
      }
    }).collect(Collectors.toList());
  }

  /**
   * Sets the connect URI for every store type, but user, password and SSL only for MySQL or
   * PostgreSQL; a null store throws NullPointerException.
   */
  private void addMetadataStorageProperties(Properties props, MetadataStorage metadataStorage)
  {
    props.setProperty("druid.metadata.storage.connector.connectURI", metadataStorage.getConnectURI());
    if (metadataStorage instanceof MySqlMetadataStorage || metadataStorage instanceof PostgreSqlMetadataStorage) {
      props.setProperty("druid.metadata.storage.connector.user", metadataStorage.getUser() == null ? "" : metadataStorage.getUser());
      props.setProperty("druid.metadata.storage.connector.password", metadataStorage.getPassword() == null ? "" : metadataStorage.getPassword());
      // SSL settings need a CA cert, and client-cert settings also need both cert and key, the
      // same conditions used by the truststore, keystore and PostgreSQL cert and key methods.
      if (!Strings.isNullOrEmpty(metadataStorage.getTlsCert())) {
        if (metadataStorage instanceof MySqlMetadataStorage) {
          props.setProperty("druid.metadata.mysql.ssl.useSSL", "true");
          props.setProperty("druid.metadata.mysql.ssl.verifyServerCertificate", "true");
          props.setProperty("druid.metadata.mysql.ssl.trustCertificateKeyStoreUrl", String.format("%s/%s", "/opt/imply/conf", "druid/_common/metadata-truststore.jks"));
          props.setProperty("druid.metadata.mysql.ssl.trustCertificateKeyStorePassword", "implymanager");
          if (!Strings.isNullOrEmpty(metadataStorage.getClientCert()) && !Strings.isNullOrEmpty(metadataStorage.getClientKey())) {
            props.setProperty("druid.metadata.mysql.ssl.clientCertificateKeyStoreType", "JKS");
            props.setProperty("druid.metadata.mysql.ssl.clientCertificateKeyStoreUrl", String.format("%s/%s", "/opt/imply/conf", "druid/_common/metadata-keystore.jks"));
            props.setProperty("druid.metadata.mysql.ssl.clientCertificateKeyStorePassword", "implymanager");
          }
        } else {
          props.setProperty("druid.metadata.postgres.ssl.useSSL", "true");
          // sslMode comes from config when set, otherwise verify-ca.
          props.setProperty("druid.metadata.postgres.ssl.sslMode", config.getMetadataStoreSslMode() != null ? config.getMetadataStoreSslMode() : "verify-ca");
          props.setProperty("druid.metadata.postgres.ssl.sslRootCert", String.format("%s/%s", "/opt/imply/conf", "druid/_common/metadata-store.pem"));
          if (!Strings.isNullOrEmpty(metadataStorage.getClientCert()) && !Strings.isNullOrEmpty(metadataStorage.getClientKey())) {
            props.setProperty("druid.metadata.postgres.ssl.sslCert", String.format("%s/%s", "/opt/imply/conf", "druid/_common/metadata-store-client-cert.pem"));
            props.setProperty("druid.metadata.postgres.ssl.sslKey", String.format("%s/%s", "/opt/imply/conf", "druid/_common/metadata-store-client-key.pk8"));
          }
        }
      }
    }
  }

  /**
   * Data nodes add historical and middleManager probes on 8083 and 8091, or 8283 and 8291 with
   * TLS, each built from the shared scheme, host and path.
   */
  protected void addPlatformSpecificDruidHealthProbes(
      ConfigRequestBody configRequestBody,
      Cluster cluster,
      HashMap<String, String> sharedHealthProbeParameters,
      List<HashMap<String, String>> healthProbes
  )
  {
    // Add data service health probes
    if (configRequestBody.getServiceTypes().contains(ImplyNodeType.DATA.getServiceType())) {
      // Each probe is a copy, so setting its port never alters the shared template or the other
      // probes.
      HashMap<String, String> historicalHealthProbe = new HashMap<>(sharedHealthProbeParameters);
      Integer historicalPort = cluster.isUseTls() ? 8283 : 8083;
      historicalHealthProbe.put("port", String.valueOf(historicalPort));
      HashMap<String, String> middleManagerHealthProbe = new HashMap<>(sharedHealthProbeParameters);
      Integer middleManagerPort = cluster.isUseTls() ? 8291 : 8091;
      middleManagerHealthProbe.put("port", String.valueOf(middleManagerPort));
      healthProbes.addAll(ImmutableList.of(historicalHealthProbe, middleManagerHealthProbe));
    }
  }

  /**
   * Builds one HTTP probe per Druid process for the requested roles: master gives coordinator and
   * overlord, query gives broker and router, ingest gives middleManager, then the platform hook
   * adds data-node probes.
   */
  @VisibleForTesting
  public List<HashMap<String, String>> generateDruidHealthProbes(
      ConfigRequestBody configRequestBody,
      Cluster cluster
  )
  {
    List<HashMap<String, String>> healthProbes = new ArrayList<>();
    String http = cluster.isUseTls() ? "https" : "http";
    // Shared template: the scheme follows the cluster's TLS flag, the host is the requester's
    // private IP and the path is /status/health; each probe copies it and adds only a port.
    HashMap<String, String> healthProbe = new HashMap<>();
    healthProbe.put("scheme", http);
    healthProbe.put("host", configRequestBody.getMyPrivateIpAddress());
    healthProbe.put("path", "/status/health");

    // Add master service health probes
    if (configRequestBody.getServiceTypes().contains(ImplyNodeType.MASTER.getServiceType())) {
      HashMap<String, String> coordinatorHealthProbe = new HashMap<>(healthProbe);
      // Every TLS port in this class is the plain port plus 200, e.g. coordinator 8081 becomes
      // 8281 and router 8888 becomes 9088.
      Integer coordinatorPort = cluster.isUseTls() ? 8281 : 8081;
      coordinatorHealthProbe.put("port", String.valueOf(coordinatorPort));
      healthProbes.add(coordinatorHealthProbe);

      HashMap<String, String> overlordHealthProbe = new HashMap<>(healthProbe);
      Integer overlordPort = cluster.isUseTls() ? 8290 : 8090;
      overlordHealthProbe.put("port", String.valueOf(overlordPort));
      healthProbes.add(overlordHealthProbe);
    }

    // Add query service health probes
    if (configRequestBody.getServiceTypes().contains(ImplyNodeType.QUERY.getServiceType())) {
      HashMap<String, String> brokerHealthProbe = new HashMap<>(healthProbe);
      Integer brokerHealthPort = cluster.isUseTls() ? 8282 : 8082;
      brokerHealthProbe.put("port", String.valueOf(brokerHealthPort));
      healthProbes.add(brokerHealthProbe);

      HashMap<String, String> routerHealthProbe = new HashMap<>(healthProbe);
      Integer routerHealthPort = cluster.isUseTls() ? 9088 : 8888;
      routerHealthProbe.put("port", String.valueOf(routerHealthPort));
      healthProbes.add(routerHealthProbe);
    }

    // Add ingest service health probes
    if (configRequestBody.getServiceTypes().contains(ImplyNodeType.INGEST.getServiceType())) {
      // A request with both ingest and data service types gets two middleManager probes on the
      // same port, one here and one from the platform hook.
      HashMap<String, String> middleManagerHealthProbe = new HashMap<>(healthProbe);
      Integer middleManagerPort = cluster.isUseTls() ? 8291 : 8091;
      middleManagerHealthProbe.put("port", String.valueOf(middleManagerPort));
      healthProbes.add(middleManagerHealthProbe);
    }

    // Add platform-specific health probes
    addPlatformSpecificDruidHealthProbes(configRequestBody, cluster, healthProbe, healthProbes);

    // Order is master, query, ingest, then data; with TLS off, master plus query yields ports
    // 8081, 8090, 8082 and 8888, and no matching role yields an empty list.
    return healthProbes;
  }
}
