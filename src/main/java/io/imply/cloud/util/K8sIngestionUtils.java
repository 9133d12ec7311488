/*
 * Maps peon ingestion tier numbers to and from Kubernetes resource names: pod template paths under
 * druid/overlord, per-tier config map names that carry a worker version, and per-tier environment
 * secret names. Tier 0 is the base tier and gets an unnumbered name in each scheme.
 */
package io.imply.cloud.util;

import io.imply.cloud.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class K8sIngestionUtils
{
  /**
   * Any leading directories are accepted. The group captures the segment before
   * "-peon-config.yaml", for example "3" or "base".
   */
  private static final Pattern TEMPLATE_PATH_PATTERN = Pattern.compile(".*/([^/]+)-peon-config.yaml");

  public static String tierNumberToPeonPodTemplatePath(Integer tierNumber)
  {
    // The argument is unboxed, so a null tier throws NullPointerException.
    if (tierNumber == 0) {
      return "druid/overlord/base-peon-config.yaml";
    } else {
      return String.format("druid/overlord/%s-peon-config.yaml", tierNumber);
    }
  }

  public static Integer tierNumberFromPeonPodTemplatePath(String peonPodTemplatePath)
  {
    final Matcher matcher = TEMPLATE_PATH_PATTERN.matcher(peonPodTemplatePath);
    if (matcher.matches()) {
      // "base" maps to the default template tier constant. Any other captured name must be an
      // integer, otherwise parseInt throws NumberFormatException; for example
      // "druid/overlord/3-peon-config.yaml" gives 3.
      return "base".equals(matcher.group(1)) ? Constants.DEFAULT_PEON_TEMPLATE_TIER : Integer.parseInt(matcher.group(1));
    } else {
      throw new IAE("Invalid peon pod template path %s", peonPodTemplatePath);
    }
  }

  /**
   * Given a tier number and a workerVersion generate a configmap name.
   *
   * @param instanceTier  tier number
   * @param workerVersion worker version
   * @return config map name
   */
  public static String getConfigMapNameForTierAndWorkerVersion(Integer instanceTier, String workerVersion)
  {
    // For example, tier 2 with worker version "v1" gives "peon-configs-2-v1", and tier 0 gives
    // "peon-configs-v1".
    String suffix = instanceTier == 0 ? generateConfigMapSuffix(workerVersion) : String.format(
        "-%s",
        instanceTier
    ) + generateConfigMapSuffix(workerVersion);
    return "peon-configs" + suffix;
  }

  public static String getEnvVariableSecretsForTier(Integer instanceTier)
  {
    // For example, tier 3 gives "peon-environment-variable-secrets-3", and tier 0 gives the name
    // without a suffix.
    String suffix = instanceTier == 0 ? "" : String.format("-%s", instanceTier);
    return "peon-environment-variable-secrets" + suffix;
  }

  public static String generateConfigMapSuffix(String workerVersion)
  {
    return String.format("-%s", workerVersion);
  }
}
