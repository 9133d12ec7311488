/*
 * Builds the Kubernetes objects for a cluster by rendering its helm chart with values from
 * `ConfiguratorManager`, parsing the YAML through the cluster's `KubernetesClient`, and stamping
 * helm release annotations and a managed-by label on each object. Rendered lists can be cached per
 * cluster key and version when the config enables it. It also stores a manifest list as
 * gzip-plus-base64 data in a Secret named by cluster version. Later it decodes that stored list
 * and subtracts the freshly generated objects to find the ones to remove. A filter selects objects
 * by node type and service type labels.
 */
package io.imply.cloud.onprem.util;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.caffeine.MetricsStatsCounter;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.YAML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class KubernetesManifestUtils
{
  private static final String MANIFESTS_KEY = "manifests";

  private final K8sUtilsProvider k8sUtilsProvider;
  private final ApplicationConfig applicationConfig;
  private final ConfiguratorManager configuratorManager;
  private final OnPremKubernetesManagerConfig onPremKubernetesManagerConfig;
  /**
   * Stays null when caching is disabled. Every use checks `isUseK8sManifestCache` first, so the
   * flag must not change after construction.
   */
  private Cache<String, List<HasMetadata>> manifestCache;

  @Inject
  public KubernetesManifestUtils(
      K8sUtilsProvider k8sUtilsProvider,
      ApplicationConfig applicationConfig,
      ConfiguratorManager configuratorManager,
      OnPremKubernetesManagerConfig onPremKubernetesManagerConfig,
      MetricRegistry metricRegistry
  )
  {
    this.k8sUtilsProvider = k8sUtilsProvider;
    this.applicationConfig = applicationConfig;
    this.configuratorManager = configuratorManager;
    this.onPremKubernetesManagerConfig = onPremKubernetesManagerConfig;

    if (onPremKubernetesManagerConfig.isUseK8sManifestCache()) {
      // Hits, misses and evictions are reported to the `MetricRegistry` under the
      // "cache.manifests" prefix. The number of cached entries is bounded by the configured
      // maximum.
      manifestCache = Caffeine.newBuilder()
          .recordStats(() -> new MetricsStatsCounter(metricRegistry, "cache.manifests"))
          .maximumSize(onPremKubernetesManagerConfig.getMaxK8sManifestCacheSize())
          .build();
    }
  }

  public List<HasMetadata> generateManifests(Cluster cluster, Account account)
  {
    if (!onPremKubernetesManagerConfig.isUseK8sManifestCache()) {
      return parseManifests(cluster, account);
    }
    // The key includes the cluster version, so a new version misses the cache and renders again.
    // Cache hits return the same list instance each time.
    return manifestCache.get(keyFromCluster(cluster), k -> parseManifests(cluster, account));
  }

  public void invalidateManifests(Cluster cluster)
  {
    if (!onPremKubernetesManagerConfig.isUseK8sManifestCache()) {
      return;
    }
    manifestCache.invalidate(keyFromCluster(cluster));
  }

  private String keyFromCluster(Cluster cluster)
  {
    // For example, a cluster whose `key()` is "k" at version 3 gives "k/3".
    return String.format("%s/%d", cluster.key(), cluster.getVersion());
  }

  public List<HasMetadata> parseManifests(Cluster cluster, Account account)
  {
    try {
      // Render failures inside helm surface as `RuntimeException`. Checked I/O and timeout errors
      // are wrapped in one below.
      InputStream renderedTemplates = k8sUtilsProvider.getHelmUtils(cluster).templateHelmChart(
          k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
          k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig),
          configuratorManager.generateClusterHelmValueOverrides(cluster, account),
          onPremKubernetesManagerConfig.getHelmChartLocation()
      );

      return loadManifests(cluster, renderedTemplates);
    }
    catch (IOException | TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  public List<HasMetadata> getDeployedManifests(Cluster cluster)
  {
    try {
      // If `helm get manifest` fails, the resulting null stream becomes an empty list rather than
      // an error.
      return loadManifests(cluster, k8sUtilsProvider.getHelmUtils(cluster).getDeployedManifests(
          k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
          k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig)
      ));
    }
    catch (IOException | TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  private List<HasMetadata> loadManifests(Cluster cluster, InputStream manifestStream)
  {
    if (manifestStream == null) { return ImmutableList.of(); }
    // `load(...).items()` parses the multi-document YAML into one object per document.
    List<HasMetadata> items = k8sUtilsProvider.getKubernetesClient(cluster)
        .load(manifestStream)
        .items();

    /*
      Add the `meta.helm.sh/release-name` and `meta.helm.sh/release-namespace` annotations and the
      `app.kubernetes.io/managed-by` label to each manifest.
     */
    final Map<String, String> helmReleaseAnnotations = ImmutableMap.of(
        "meta.helm.sh/release-name", k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
        "meta.helm.sh/release-namespace", k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig)
    );
    final Map<String, String> helmReleaseLabels = ImmutableMap.of("app.kubernetes.io/managed-by", "Helm");
    items.forEach(
        m -> {
          // Existing maps are merged in place, so these helm keys overwrite any values of the same
          // name. An object with no map instead receives the shared immutable map, which later
          // code must not modify.
          final Optional<Map<String, String>> annotations = Optional.ofNullable(m.getMetadata().getAnnotations());
          final Optional<Map<String, String>> labels = Optional.ofNullable(m.getMetadata().getLabels());
          if (annotations.isPresent()) {
            annotations.get().putAll(helmReleaseAnnotations);
          } else {
            m.getMetadata().setAnnotations(helmReleaseAnnotations);
          }

          if (labels.isPresent()) {
            labels.get().putAll(helmReleaseLabels);
          } else {
            m.getMetadata().setLabels(helmReleaseLabels);
          }
        }
    );

    return items;
  }

  public List<HasMetadata> filterManifestsByType(
      List<HasMetadata> manifests,
      ImplyNodeType implyNodeType,
      ServiceType serviceType
  )
  {
    // Objects without metadata, labels or a node type label are kept only when the requested type
    // is `UNKNOWN`. For example, an object with no labels passes for `UNKNOWN` and is dropped for
    // any other type.
    Stream<HasMetadata> filtered = manifests.stream()
        .filter(m -> Optional.ofNullable(m.getMetadata())
                .map(ObjectMeta::getLabels)
                .map(l -> l.get("imply.io/imply_node_type"))
                .map(val -> val.equals(implyNodeType.camelCasedName()))
                .orElseGet(() -> ImplyNodeType.UNKNOWN.equals(implyNodeType))
        );

    // A null `serviceType` skips this filter. When one is given, objects lacking the service type
    // label are excluded.
    if (serviceType != null) {
      filtered = filtered
          .filter(m -> Optional.ofNullable(m.getMetadata())
              .map(ObjectMeta::getLabels)
              .map(l -> l.get("imply.io/imply_service_type"))
              .map(val -> val.equals(serviceType.getName()))
              .orElseGet(() -> false)
      );
    }

    return filtered.collect(Collectors.toList());
  }

  public String generateDataPlaneReleaseSecretName(Cluster cluster)
  {
    // For example, version 7 gives "data-plane.v7".
    return String.format("data-plane.v%d", cluster.getVersion());
  }

  public Secret generateDeploymentSecret(List<HasMetadata> manifests, Cluster cluster, Account account)
  {
    // The Secret's `manifests` entry holds the gzip-compressed YAML of the list, already
    // base64-encoded as Kubernetes expects for Secret data.
    return new SecretBuilder()
        .withNewMetadata()
        .withName(generateDataPlaneReleaseSecretName(cluster))
        .withLabels(ImmutableMap.of(
            "imply.io/version", cluster.getVersion().toString(),
            "imply.io/organizationId", account.getAccountId(),
            "app.kubernetes.io/managed-by", "imply-manager",
            "app.kubernetes.io/name", "data-plane")
        )
        .endMetadata()
        .addToData(MANIFESTS_KEY, compressManifests(manifests))
        .build();
  }

  public List<HasMetadata> generateRemovedManifests(Secret deploymentSecret, Cluster cluster, Account account, boolean shouldDeleteAll)
  {
    // A Secret with no data or no `manifests` entry fails with an `ISE` naming that Secret.
    String b64encoded = Optional.ofNullable(deploymentSecret.getData())
        .map(d -> d.get(MANIFESTS_KEY))
        .orElseThrow(() -> new ISE("Deployment secret %s does not contain %s key",
                                           deploymentSecret.getMetadata().getName(), MANIFESTS_KEY
        ));

    List<HasMetadata> oldManifests = decompressManifests(b64encoded, cluster);

    // When everything is to be deleted, the whole stored list is returned and nothing new is
    // rendered. Otherwise the current manifests are generated, possibly from the cache, and
    // subtracted.
    if (shouldDeleteAll) {
      return oldManifests;
    }

    List<HasMetadata> newManifests = generateManifests(cluster, account);

    return dedupeManifests(oldManifests, newManifests);
  }

  @VisibleForTesting
  List<HasMetadata> dedupeManifests(List<HasMetadata> oldManifests, List<HasMetadata> newManifests)
  {
    // Keeps each old object for which no new object has the same kind and name. The namespace is
    // not compared. For example, old {Deployment a, Service a} and new {Deployment a} give
    // [Service a].
    return oldManifests.stream()
                       .filter(om -> !newManifests.stream()
                                                  .filter(nm -> om.getKind().equals(nm.getKind()) &&
                                                                om.getMetadata()
                                                                  .getName()
                                                                  .equals(nm.getMetadata().getName()))
                                                  .findAny()
                                                  .isPresent())
                       .collect(Collectors.toList());
  }

  private String compressManifests(List<HasMetadata> manifests)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The gzip stream is closed by try-with-resources before `toByteArray`. Closing writes the
    // gzip trailer, and reading the bytes earlier would give an incomplete archive.
    try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
      gzos.write(YAML.toYamlBytes(manifests));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    return Base64.getEncoder().encodeToString(baos.toByteArray());
  }

  private List<HasMetadata> decompressManifests(String b64endoded, Cluster cluster)
  {
    byte[] b64decoded = Base64.getDecoder().decode(b64endoded);
    ByteArrayInputStream bais = new ByteArrayInputStream(b64decoded);
    try (GZIPInputStream gzis = new GZIPInputStream(bais)) {
      // Reverses `compressManifests`: base64 decode, gunzip, then parse the YAML through the
      // cluster's client. The parsed list is cast to `HasMetadata` without checking.
      return (List<HasMetadata>) k8sUtilsProvider.getKubernetesClient(cluster).load(gzis).get();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
