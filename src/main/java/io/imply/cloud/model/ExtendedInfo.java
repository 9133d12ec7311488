/*
 * Presents one Info record together with optional cloud resources, notifications, cluster nodes
 * and flags as a single flat JSON object. Info's own properties are unwrapped to the top level.
 * Seven properties are read through from cloudResources and become null when it is absent, so
 * NON_NULL drops them from the output. Notifications are merged from two sources on each read.
 * stripInternalFields and useExternalState never modify this object; each builds a new one around
 * a rewritten Info and passes the other parts along.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;

/**
 * Per-cluster information extended with cloud resources, notifications and cluster node details.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@AllArgsConstructor(staticName = "of")
public class ExtendedInfo
{
  /**
   * Required: the Lombok-generated constructor behind both of factories throws
   * NullPointerException when this is null.
   */
  @NonNull
  private final Info info;

  private final CloudResources cloudResources;
  private final Notifications notifications;
  private final String rootCertificateUrl;
  private final ClusterNodes clusterNodes;
  private final Boolean isLogviewSupported;
  private final Boolean isKubernetesMode;

  /**
   * Unwrapped, so Info's properties appear beside the other properties instead of under a nested
   * key.
   */
  @JsonUnwrapped
  public Info getInfo()
  {
    return info;
  }

  @JsonProperty
  public Map<String, Object> getDetails()
  {
    return cloudResources != null ? cloudResources.getDetails() : null;
  }

  @JsonProperty
  public CloudFormationStatus getCloudFormationStatus()
  {
    return cloudResources != null ? cloudResources.getCloudFormationStatus() : null;
  }

  @JsonProperty
  public Map<ImplyNodeType, List<Instance>> getHosts()
  {
    return cloudResources == null ? null : cloudResources.getHosts();
  }

  @JsonProperty
  public Map<String, String> getLoadBalancers()
  {
    return cloudResources != null ? cloudResources.getLoadBalancers() : null;
  }

  @JsonProperty
  public Map<String, ValueAndUrl> getUrls()
  {
    return cloudResources != null ? cloudResources.getUrls() : null;
  }

  @JsonProperty
  public List<RdsUpdateInfo> getPendingRdsUpdates()
  {
    return cloudResources != null ? cloudResources.getPendingRdsUpdates() : null;
  }

  @JsonProperty
  public DateTime getFetchTime()
  {
    return cloudResources != null ? cloudResources.getFetchTime() : null;
  }

  /**
   * Computed on each call rather than stored, so every serialization reports the clock at the
   * moment it runs.
   */
  @JsonProperty
  public DateTime getServerTime()
  {
    return DateTime.now();
  }

  @JsonProperty
  public List<Notification> getNotifications()
  {
    Notifications notifications = getNotificationsInternal();
    return notifications == null ? null : notifications.getNotificationList();
  }

  @JsonProperty
  public Status getStatus()
  {
    // Each call rebuilds the merged notification set, so getNotifications and getStatus each do
    // that work separately.
    Notifications notifications = getNotificationsInternal();
    return notifications == null ? null : notifications.getStatusFromNotifications();
  }

  @JsonProperty
  public String getRootCertificateUrl()
  {
    return rootCertificateUrl;
  }

  @JsonProperty
  public Integer getClusterNodesVersion()
  {
    return clusterNodes != null ? clusterNodes.getVersion() : null;
  }

  @JsonProperty
  public Boolean isDeleteNotAllowed()
  {
    if (BooleanUtils.isTrue(isKubernetesMode)) {
      // Delete is always allowed in Kubernetes mode.
      return false;
    }
    // Outside Kubernetes mode this is true only when some node reports isCattle as true; a null
    // clusterNodes, a null nodes map or a null isCattle all count as false, so the result is never
    // null.
    return clusterNodes != null &&
           clusterNodes.getNodes() != null &&
           clusterNodes.getNodes()
                       .values()
                       .stream()
                       .anyMatch(x -> x.isCattle() != null && x.isCattle());
  }

  @JsonProperty
  public Boolean isLogviewSupported()
  {
    return isLogviewSupported;
  }

  public ExtendedInfo stripInternalFields()
  {
    Info.Builder infoBuilder = info.cloner().stripInternalFields();

    // Only clusters are rewritten; other entity types keep the state produced by the stripped
    // Info.
    if (EntityType.CLUSTER.equals(info.getEntityType())) {
      // The READY rewrite needs cloudResources present with a null or empty hosts map; when
      // cloudResources is null a RUNNING state is kept.
      if (info.getState() != null && State.RUNNING.equals(info.getState().getExternalState(null))) {
        // if we have no hosts, report READY instead of RUNNING
        if (cloudResources != null && (cloudResources.getHosts() == null || cloudResources.getHosts().isEmpty())) {
          infoBuilder.withState(State.READY);
        }
      }
    }

    // Cloud resources are stripped as well, while notifications, cluster nodes and the two flags
    // are passed on as the same references.
    return new ExtendedInfo(
        infoBuilder.build(),
        cloudResources != null ? cloudResources.stripInternalFields() : null,
        notifications,
        rootCertificateUrl,
        clusterNodes,
        isLogviewSupported,
        isKubernetesMode
    );
  }

  /**
   * Only the Info is rewritten; every other part is shared with this object.
   */
  public ExtendedInfo useExternalState()
  {
    Info.Builder infoBuilder = info.cloner().useExternalState();

    return new ExtendedInfo(
        infoBuilder.build(),
        cloudResources,
        notifications,
        rootCertificateUrl,
        clusterNodes,
        isLogviewSupported,
        isKubernetesMode
    );
  }

  public static ExtendedInfo of(Info info)
  {
    // With every optional part null, serialization yields Info's properties plus serverTime and an
    // isDeleteNotAllowed of false.
    return ExtendedInfo.of(info, null, null, null, null, null, null);
  }

  private Notifications getNotificationsInternal()
  {
    // Returns null only when both this object's notifications and those of cloudResources are
    // absent; otherwise it fills a fresh Notifications with this object's entries first, then
    // those from cloudResources, and returns its stripped form.
    if (this.notifications != null || cloudResources != null && cloudResources.getNotifications() != null) {
      Notifications allNotifications = new Notifications();
      allNotifications.addNotifications(this.notifications);

      if (cloudResources != null) {
        allNotifications.addNotifications(cloudResources.getNotifications());
      }

      return allNotifications.stripInternalFields();
    } else {
      return null;
    }
  }
}
