/*
 * Resolves which Imply versions an account may see or use. Custom versions from DefaultsConfig
 * come first, then the refreshable list, where hidden versions appear only if the account is on
 * their visibility whitelist. Versions already running on the account's clusters are added as a
 * fallback. The list builder and the single lookup follow the same source order, and both consult
 * ClusterDataManager only when an account id is given.
 */
package io.imply.cloud.util;

import com.google.inject.Inject;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.persistence.ClusterDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

public class ImplyVersionHelper
{
  private final DefaultsConfig defaultsConfig;
  private final RefreshableConstants refreshableConstants;

  @Inject
  public ImplyVersionHelper(
      final DefaultsConfig defaultsConfig,
      final RefreshableConstants refreshableConstants
  )
  {
    this.defaultsConfig = defaultsConfig;
    this.refreshableConstants = refreshableConstants;
  }

  public List<ImplyVersion> getSupportedImplyVersionsIncludingAccountVersions(
      final String accountId,
      final ClusterDataManager clusterDataManager
  )
  {
    List<ImplyVersion> implyVersions = new ArrayList<>();
    // defaults config versions come first, ahead of the refreshable config versions
    implyVersions.addAll(ListUtils.emptyIfNull(defaultsConfig.getCustomImplyVersions()));
    // A hidden version passes only if it has a whitelist containing accountId. With a null
    // accountId, hidden versions pass only if their whitelist contains null.
    implyVersions.addAll(refreshableConstants.getSupportedImplyVersions()
                                             .stream()
                                             .filter(
                                                 x -> !x.isHidden() || (x.getVisibilityWhitelist() != null &&
                                                                        x.getVisibilityWhitelist()
                                                                         .contains(accountId))
                                             )
                                             .collect(Collectors.toList()));

    // Without an account no cluster lookup happens, so only config-driven versions are returned.
    if (accountId != null) {
      List<Cluster> clusters = clusterDataManager.getAllWithAccountId(accountId);
      for (Cluster cluster : clusters) {
        if (cluster.getImplyVersionFull() != null) {
          // Only cluster versions are checked for duplicates, matched by version string. An entry
          // listed in both config sources appears twice.
          if (cluster.getImplyVersionFull().getVersion() != null
              && implyVersions.stream().noneMatch(x -> cluster.getImplyVersionFull().getVersion()
                                                              .equals(x.getVersion()))) {
            implyVersions.add(cluster.getImplyVersionFull());
          }
        }
      }
    }

    return implyVersions;
  }

  public ImplyVersion lookupImplyVersionIncludingAccountVersions(
      final String version,
      final String accountId,
      final ClusterDataManager clusterDataManager
  )
  {
    // version must be non-null. Custom defaults win over the refreshable list for the same version
    // string, and the refreshable lookup is called only when no custom entry matches.
    ImplyVersion implyVersion = ListUtils.emptyIfNull(defaultsConfig.getCustomImplyVersions())
                                         .stream()
                                         .filter(x -> version.equals(x.getVersion()))
                                         .findFirst()
                                         .orElseGet(() -> refreshableConstants.lookupImplyVersion(version));
    // The same visibility rule as in the list method applies. A hidden match that is not
    // whitelisted falls through to the cluster scan instead of being returned.
    if (implyVersion != null && (!implyVersion.isHidden() || (implyVersion.getVisibilityWhitelist() != null &&
                                                              implyVersion.getVisibilityWhitelist().contains(accountId)))
    ) {
      return implyVersion;
    }

    // The first cluster in the account running the exact version supplies the result, which lets
    // existing clusters keep a version that is now hidden.
    if (accountId != null) {
      List<Cluster> clusters = clusterDataManager.getAllWithAccountId(accountId);
      for (Cluster cluster : clusters) {
        if (cluster.getImplyVersionFull() != null
            && cluster.getImplyVersionFull().getVersion() != null
            && cluster.getImplyVersionFull().getVersion().equals(version)) {
          return cluster.getImplyVersionFull();
        }
      }
    }

    // Null means the version is unknown, or not visible to this account and not in use on any of
    // its clusters.
    return null;
  }

  /**
   * The first entry flagged as default wins. Otherwise the first list element is used, and an
   * empty list gives null.
   */
  public static ImplyVersion getDefaultVersion(List<ImplyVersion> versions)
  {
    return versions.stream()
                   .filter(ImplyVersion::isDefaultVersion)
                   .findFirst()
                   .orElseGet(() -> !versions.isEmpty() ? versions.get(0) : null);
  }

  public ImplyVersion getDefaultVersion()
  {
    // Looks only at the refreshable versions, not at the DefaultsConfig custom ones or account
    // clusters.
    return getDefaultVersion(refreshableConstants.getSupportedImplyVersions());
  }
}
