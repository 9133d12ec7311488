/*
 * Drives the helm CLI through `ExecUtils`. Every command starts from `baseHelmArgs`, which adds
 * the optional kube context and kubeconfig flags, then appends a subcommand and runs `helm` with
 * the configured helm timeout. Install and upgrade first run `checkReleaseExists` (`helm status`)
 * and refuse to continue based on its exit code, while install-or-upgrade skips that check.
 * Template and get-manifest write helm's output to a temp file and return a stream that deletes
 * the file when closed, so callers must close it. The class also holds the naming rules for
 * cluster and account namespaces and release names.
 */
package io.imply.cloud.onprem.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;
import io.imply.cloud.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class HelmUtils
{
  private static final Logger log = Logger.from(HelmUtils.class);

  /**
   * Both Optionals are empty (first constructor) or both present (second constructor).
   * `baseHelmArgs` adds a flag pair only for a present value.
   */
  private final Optional<String> kubeContext;
  private final Optional<String> kubeConfigPath;
  private final OnPremKubernetesManagerConfig onPremKubernetesManagerConfig;

  /**
   * Each constant's `args` are placed right after the base flags. For example,
   * `INSTALL_OR_UPGRADE` yields `helm upgrade --install <release> <chart> -n <ns>`.
   */
  private enum Action
  {
    INSTALL(ImmutableList.of("install")),
    UPGRADE(ImmutableList.of("upgrade")),
    INSTALL_OR_UPGRADE(ImmutableList.of("upgrade", "--install"));

    @Getter private final List<String> args;

    Action(List<String> args)
    {
      this.args = args;
    }

    public String getPrettyName()
    {
      // Used only in log and error text. For example, `INSTALL_OR_UPGRADE` becomes "INSTALL OR
      // UPGRADE" and then "Install Or Upgrade".
      return WordUtils.capitalizeFully(StringUtils.replace(name(), "_", " "));
    }
  }

  public HelmUtils(
          OnPremKubernetesManagerConfig onPremKubernetesManagerConfig
  )
  {
    this.kubeContext = Optional.empty();
    this.kubeConfigPath = Optional.empty();
    this.onPremKubernetesManagerConfig = onPremKubernetesManagerConfig;
  }

  /**
   * `Optional.of` throws a `NullPointerException` if either `kubeContext` or `kubeConfigPath` is
   * null, so both must be given.
   */
  public HelmUtils(
          String kubeContext,
          String kubeConfigPath,
          OnPremKubernetesManagerConfig onPremKubernetesManagerConfig
  )
  {
    this.kubeContext = Optional.of(kubeContext);
    this.kubeConfigPath = Optional.of(kubeConfigPath);
    this.onPremKubernetesManagerConfig = onPremKubernetesManagerConfig;
  }

  /**
   * Returns a new mutable list on every call, so each caller can append its own subcommand without
   * affecting others.
   */
  private List<String> baseHelmArgs()
  {
    List<String> args = Lists.newArrayList();

    kubeContext.ifPresent(ctx -> args.addAll(ImmutableList.of("--kube-context", ctx)));
    kubeConfigPath.ifPresent(path -> args.addAll(ImmutableList.of("--kubeconfig", path)));

    return args;
  }

  public void installHelmChart(
      String releaseName,
      String namespace,
      String overrideValues,
      String helmChartLocation
  ) throws IOException, TimeoutException
  {
    final ExecUtils.ExecResult execResultCheckReleaseExists = checkReleaseExists(releaseName, namespace);
    // Exit code 0 from `helm status` means the release already exists, so a plain install is
    // refused. The message reports the status command's exit code and output.
    if (0 == execResultCheckReleaseExists.getExitValue()) {
      throw new RuntimeException(String.format("Failed to install helm chart release [%s] in namespace [%s]. Exit code: %d. Error: %s",
              releaseName, namespace, execResultCheckReleaseExists.getExitValue(), execResultCheckReleaseExists.getOutput()));
    }

    doHelmAction(releaseName, namespace, overrideValues, helmChartLocation, Action.INSTALL);
  }

  public void upgradeHelmChart(String releaseName, String namespace, String overrideValues, String helmChartLocation)
    throws IOException, TimeoutException
  {
    final ExecUtils.ExecResult execResultCheckReleaseExists = checkReleaseExists(releaseName, namespace);
    // Upgrade needs an existing release. Any non-zero status exit is treated as "not there" and
    // aborts before helm is run.
    if (0 != execResultCheckReleaseExists.getExitValue()) {
      throw new RuntimeException(String.format("Failed to upgrade helm chart release [%s] in namespace [%s]. Exit code: %d. Error: %s",
              releaseName, namespace, execResultCheckReleaseExists.getExitValue(), execResultCheckReleaseExists.getOutput()));
    }

    doHelmAction(releaseName, namespace, overrideValues, helmChartLocation, Action.UPGRADE);
  }

  public void installOrUpgradeHelmChart(
    String releaseName,
    String namespace,
    String overrideValues,
    String helmChartLocation
  ) throws IOException, TimeoutException
  {
    // No existence check is made here, because `upgrade --install` lets helm pick between install
    // and upgrade.
    doHelmAction(releaseName, namespace, overrideValues, helmChartLocation, Action.INSTALL_OR_UPGRADE);
  }

  public InputStream templateHelmChart(String releaseName, String namespace, String overrideValues, String helmChartLocation)
    throws IOException, TimeoutException
  {
    String operation = "template";
    List<String> helmArgs = baseHelmArgs();

    // Renders the chart locally without installing it. The release name and namespace are passed
    // so they can be filled into the rendered objects.
    helmArgs.addAll(Lists.newArrayList(operation, "--release-name", releaseName, helmChartLocation, "-n", namespace, "--validate"));

    File tempFile = null;
    File renderedFile = null;
    boolean success = false;
    try {
      // If override values exist, then place them in a temp file and add to args
      if (overrideValues != null) {
        // Values are passed to helm only through a file. That file is deleted in the `finally`
        // block on every path.
        tempFile = File.createTempFile(releaseName + "-" + namespace, ".yaml");
        FileUtils.write(tempFile, overrideValues, StandardCharsets.UTF_8);
        helmArgs.add("--values");
        helmArgs.add(tempFile.getAbsolutePath());
      }

      renderedFile = File.createTempFile("rendered-" + releaseName + "-" + namespace, ".yaml");
      // Helm's merged stdout and stderr go into `renderedFile`. On success that file holds the
      // rendered YAML. On failure it holds helm's messages and is deleted, because `success` stays
      // false.
      final ExecUtils.ExecResult execResult = ExecUtils.execute("helm", onPremKubernetesManagerConfig.getHelmTimeout(), renderedFile, helmArgs);

      if (execResult.getExitValue() != 0) {
        throw new RuntimeException(String.format("%s of helm chart release [%s] in namespace [%s] failed. Exit code: %d. Error: %s",
                StringUtils.capitalize(operation), releaseName, namespace, execResult.getExitValue(), execResult.getOutput()));
      }

      // `DELETE_ON_CLOSE` hands the file's cleanup to whoever closes the stream. Setting `success`
      // stops the `finally` block from deleting the file while the caller is still reading it.
      InputStream renderedStream = Files.newInputStream(renderedFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
      success = true;
      return renderedStream;
    }
    finally {
      FileUtils.deleteQuietly(tempFile);
      if (!success) {
        FileUtils.deleteQuietly(renderedFile);
      }
    }
  }

  public InputStream getDeployedManifests(String releaseName, String namespace) throws IOException, TimeoutException
  {
    List<String> helmArgs = baseHelmArgs();

    helmArgs.addAll(Lists.newArrayList("get", "manifest", releaseName, "-n", namespace));

    File renderedFile = File.createTempFile("deployed-" + releaseName + "-" + namespace, ".yaml");
    boolean success = false;
    try {
      final ExecUtils.ExecResult execResult = ExecUtils.execute("helm", onPremKubernetesManagerConfig.getHelmTimeout(), renderedFile, helmArgs);
      // Any non-zero exit returns null instead of throwing, and the temp file is deleted.
      // `KubernetesManifestUtils.loadManifests` turns null into an empty list.
      if (execResult.getExitValue() != 0) {
        return null;
      }
      InputStream deployedStream = Files.newInputStream(renderedFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
      success = true;
      return deployedStream;
    }
    finally {
      if (!success) {
        FileUtils.deleteQuietly(renderedFile);
      }
    }
  }

  private void doHelmAction(
    String releaseName,
    String namespace,
    String overrideValues,
    String helmChartLocation,
    Action action) throws IOException, TimeoutException
  {
    // For example, with no kube flags, `INSTALL`, release `r`, chart `/c` and namespace `n`, the
    // result is `install r /c -n n`. A values file then adds `-f <path>`.
    ImmutableList.Builder<String> helmArgs = ImmutableList.<String>builder()
            .addAll(baseHelmArgs())
            .addAll(action.getArgs())
            .add(releaseName)
            .add(helmChartLocation)
            .add("-n", namespace);

    // If override values exist, then place them in a temp file and add to args
    File tempFile = null;
    if (overrideValues != null) {
      tempFile = File.createTempFile(releaseName + "-" + namespace, ".yaml");
      FileUtils.write(tempFile, overrideValues, StandardCharsets.UTF_8);
      helmArgs.add("-f");
      helmArgs.add(tempFile.getAbsolutePath());
    }

    final ExecUtils.ExecResult execResult;
    try {
      // The values file is removed even if `execute` throws or times out, because the deletion
      // sits in `finally`.
      execResult = ExecUtils.execute("helm", onPremKubernetesManagerConfig.getHelmTimeout(), helmArgs.build());
    }
    finally {
      FileUtils.deleteQuietly(tempFile);
    }

    if (execResult.getExitValue() == 0) {
      log.info("%s of helm chart release [%s] in namespace [%s] successful",
              action.getPrettyName(), releaseName, namespace);
    } else {
      throw new RuntimeException(String.format("%s of helm chart release [%s] in namespace [%s] failed. Exit code: %d. Error: %s",
              action.getPrettyName(), releaseName, namespace, execResult.getExitValue(), execResult.getOutput()));
    }
  }

  public void deleteHelmChart(String releaseName, String namespace)
    throws IOException, TimeoutException
  {
    final ExecUtils.ExecResult execResultCheckClusterExists = checkReleaseExists(releaseName, namespace);
    // A missing release makes delete a no-op that only logs at debug level. This lets callers
    // delete a release more than once.
    if (0 != execResultCheckClusterExists.getExitValue()) {
      log.debug("Attempted to delete a non-existent helm release [%s] in namespace [%s]", releaseName, namespace);
      return;
    }

    List<String> helmArgs = baseHelmArgs();
    helmArgs.addAll(Lists.newArrayList("uninstall", releaseName, "-n", namespace));
    final ExecUtils.ExecResult execResult = ExecUtils.execute("helm", onPremKubernetesManagerConfig.getHelmTimeout(), helmArgs);

    if (execResult.getExitValue() == 0) {
      log.info("Successfully deleted helm chart release [%s] in namespace [%s]", releaseName, namespace);
    } else {
      throw new RuntimeException(String.format("Failed to delete helm chart release [%s] in namespace [%s]. Exit code: %d. Error: %s",
              releaseName, namespace, execResult.getExitValue(), execResult.getOutput()));
    }
  }

  public ExecUtils.ExecResult checkReleaseExists(String releaseName, String namespace)
    throws IOException, TimeoutException
  {
    List<String> helmArgs = baseHelmArgs();
    helmArgs.addAll(Lists.newArrayList("status", "-n", namespace, releaseName));
    // exit code 0 means the helm release exists
    return ExecUtils.execute("helm", onPremKubernetesManagerConfig.getHelmTimeout(), helmArgs);
  }

  /**
   * Generate the Kubernetes namespace for the given cluster.
   */
  public String generateNamespaceForCluster(Cluster cluster, ApplicationConfig applicationConfig)
  {
    // In SaaS or IOW mode each cluster gets its own namespace derived from its id. Every other
    // mode puts all clusters in "default".
    if (applicationConfig.isSaaS() || applicationConfig.isIOW()) {
      // cluster-xxx-xxx-xxx-xxx
      return String.format("cluster-%s", cluster.getClusterId());
    } else {
      return "default";
    }
  }

  /**
   * Generate the Helm release name for the given cluster
   * depending on context i.e. SaaS, IOW or ON-PREM.
   */
  public String generateReleaseNameForCluster(Cluster cluster, ApplicationConfig applicationConfig)
  {
    // The fixed name "data-plane" is paired with the per-cluster namespace chosen above. On-prem
    // clusters share one namespace, so their release names come from the cluster id instead.
    if (applicationConfig.isSaaS() || applicationConfig.isIOW()) {
      return "data-plane";
    } else {
      // at most the first 13 characters of the cluster id
      return "c-" + cluster.getClusterId().substring(
              0,
              Math.min(cluster.getClusterId().length(), 13)
      );
    }
  }

  /**
   * Generate the Helm namespace for the given account.
   */
  public String generateNamespaceForAccount(String accountId)
  {
    return "account-" + accountId;
  }

  /**
   * Generate the Helm release name for grove.
   */
  public String generateReleaseNameForGrove()
  {
    return "grove";
  }
}
