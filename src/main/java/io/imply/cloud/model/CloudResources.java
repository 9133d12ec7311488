/*
 * Holds the state of a cluster's cloud resources: stack status and details, hosts per node type,
 * load balancers by access type, URLs, transient errors and pending RDS updates, plus fetch and
 * modification times. Instances come from Jackson, from the Builder, or from merge, which lays a
 * partial record's non-null fields over this one. Because null means unchanged in a merge,
 * clearing a field uses marker values that removeClearedFields later turns into null. The
 * constructor copies the hosts and load balancer maps; every other collection is held by
 * reference.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Null fields are left out of the JSON, so a partial record that is written out carries only the
 * fields it sets.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloudResources
{
  private final String key;
  private final Notifications notifications;
  private final Map<String, Object> details;
  private final CloudFormationStatus cloudFormationStatus;
  private final Map<ImplyNodeType, List<Instance>> hosts;
  // Access type to load balancer URL
  private final Map<String, String> loadBalancers;
  private final DateTime fetchTime;
  private final DateTime lastModified;

  private final Map<String, ValueAndUrl> urls;

  private final List<String> transientErrors;

  private final List<RdsUpdateInfo> pendingRdsUpdates;

  @JsonCreator
  public CloudResources(
      @JsonProperty("key") String key,
      @JsonProperty("notifications") Notifications notifications,
      @JsonProperty("details") Map<String, Object> details,
      @JsonProperty("cloudFormationStatus") CloudFormationStatus cloudFormationStatus,
      @JsonProperty("hosts") Map<ImplyNodeType, List<Instance>> hosts,
      @JsonProperty("loadBalancers") Map<String, String> loadBalancers,
      @JsonProperty("fetchTime") DateTime fetchTime,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("urls") Map<String, ValueAndUrl> urls,
      @JsonProperty("transientErrors") List<String> transientErrors,
      @JsonProperty("pendingRdsUpdates") List<RdsUpdateInfo> pendingRdsUpdates
  )
  {
    this.key = key;
    this.notifications = notifications;
    this.details = details;
    this.cloudFormationStatus = cloudFormationStatus;
    // Only the outer hosts and load balancer maps are copied, so later changes to the caller's map
    // do not show here, while the per-type Instance lists stay shared.
    this.hosts = hosts != null ? new HashMap<>(hosts) : null;
    this.loadBalancers = loadBalancers != null ? new HashMap<>(loadBalancers) : null;
    this.fetchTime = fetchTime;
    this.lastModified = lastModified;
    this.urls = urls;
    this.transientErrors = transientErrors;
    this.pendingRdsUpdates = pendingRdsUpdates;
  }

  @JsonProperty
  public String getKey()
  {
    return key;
  }

  @JsonProperty
  public Notifications getNotifications()
  {
    return notifications;
  }

  @JsonProperty
  public Map<String, Object> getDetails()
  {
    return details;
  }

  @JsonProperty
  public CloudFormationStatus getCloudFormationStatus()
  {
    return cloudFormationStatus;
  }

  @JsonProperty
  public Map<ImplyNodeType, List<Instance>> getHosts()
  {
    return hosts;
  }

  /**
   * Returns the hosts per node type as plain Host lists.
   */
  public Map<ImplyNodeType, List<Host>> getSimpleHosts()
  {
    // Requires hosts to be set. Each Instance list is copied into a new list typed as Host, which
    // compiles because Instance is a Host; changing the returned lists leaves this record's lists
    // alone.
    return hosts.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> new ArrayList<>(v.getValue())));
  }

  @JsonProperty
  public Map<String, String> getLoadBalancers()
  {
    return loadBalancers;
  }

  @JsonProperty
  public DateTime getFetchTime()
  {
    return fetchTime;
  }

  @JsonProperty
  public DateTime getLastModified()
  {
    return lastModified;
  }

  @JsonProperty
  public Map<String, ValueAndUrl> getUrls()
  {
    return urls;
  }

  @JsonProperty
  public List<String> getTransientErrors()
  {
    return transientErrors;
  }

  @JsonProperty
  public List<RdsUpdateInfo> getPendingRdsUpdates()
  {
    return pendingRdsUpdates;
  }

  /**
   * Field by field, a non-null value in partialRecord wins, otherwise this record's value is kept;
   * for example this.fetchTime T1 with a partial fetchTime of null yields T1. Empty maps or lists
   * count as set and replace this record's values, and a null partial returns this record itself.
   * Neither record is changed.
   */
  public CloudResources merge(CloudResources partialRecord)
  {
    if (partialRecord == null) {
      return this;
    }

    String key = partialRecord.key != null ? partialRecord.key : this.key;
    Notifications notifications = partialRecord.notifications != null ? partialRecord.notifications : this.notifications;
    Map<String, Object> cloudFormationDetails = partialRecord.details != null ? partialRecord.details : details;
    CloudFormationStatus cloudFormationStatus = partialRecord.cloudFormationStatus != null ? partialRecord.cloudFormationStatus : this.cloudFormationStatus;
    Map<ImplyNodeType, List<Instance>> hosts = partialRecord.hosts != null ? partialRecord.hosts : this.hosts;
    Map<String, String> loadBalancers = partialRecord.loadBalancers != null ? partialRecord.loadBalancers : this.loadBalancers;
    DateTime fetchTime = partialRecord.fetchTime != null ? partialRecord.fetchTime : this.fetchTime;
    DateTime lastModified = partialRecord.lastModified != null ? partialRecord.lastModified : this.lastModified;
    Map<String, ValueAndUrl> urls = partialRecord.urls != null ? partialRecord.urls : this.urls;
    List<String> transientErrors = partialRecord.transientErrors != null ? partialRecord.transientErrors : this.transientErrors;
    List<RdsUpdateInfo> pendingRdsUpdates = partialRecord.pendingRdsUpdates != null ? partialRecord.pendingRdsUpdates : this.pendingRdsUpdates;

    return new CloudResources(
        key,
        notifications,
        cloudFormationDetails,
        cloudFormationStatus,
        hosts,
        loadBalancers,
        fetchTime,
        lastModified,
        urls,
        transientErrors,
        pendingRdsUpdates
    );
  }

  /**
   * Returns a CloudResources with all cleared-field markers nulled.
   */
  public CloudResources removeClearedFields()
  {
    // Each marker is compared with equals and replaced by null: an empty key, the CLEAR_FIELD
    // status, and Constants.CLEAR_FIELD_DATETIME for the two times; the other fields have no
    // marker and pass through unchanged.
    final String key = "".equals(this.key) ? null : this.key;
    final CloudFormationStatus cloudFormationStatus = CloudFormationStatus.CLEAR_FIELD.equals(this.cloudFormationStatus) ? null : this.cloudFormationStatus;
    final DateTime fetchTime = Constants.CLEAR_FIELD_DATETIME.equals(this.fetchTime) ? null : this.fetchTime;
    final DateTime lastModified = Constants.CLEAR_FIELD_DATETIME.equals(this.lastModified) ? null : this.lastModified;

    return new CloudResources(
        key,
        notifications,
        details,
        cloudFormationStatus,
        hosts,
        loadBalancers,
        fetchTime,
        lastModified,
        urls,
        transientErrors,
        pendingRdsUpdates
    );
  }

  // Currently a plain copy that keeps every field.
  public CloudResources stripInternalFields()
  {
    // The constructor still copies the hosts and load balancer maps, so the result does not share
    // them with this record.
    return new CloudResources(
        key,
        notifications,
        details,
        cloudFormationStatus,
        hosts,
        loadBalancers,
        fetchTime,
        lastModified,
        urls,
        transientErrors,
        pendingRdsUpdates
    );
  }

  /**
   * Delegates with no optional keys, so only the required keys are looked up.
   */
  public Map<String, String> getOutputs(Set<String> requiredKeys)
  {
    return getOutputs(requiredKeys, null);
  }

  /**
   * Reads details["outputs"] as a string map and returns the entries for the union of required and
   * optional keys. A missing optional key is skipped, but a missing required key makes the whole
   * result null, as does having no details or no outputs. For example, with required {a} and
   * optional {b}, outputs {a=1} give {a=1} and outputs {b=2} give null. With both key sets null
   * the result is an empty map.
   */
  public Map<String, String> getOutputs(Set<String> requiredKeys, Set<String> optionalKeys)
  {
    if (details != null && details.get("outputs") != null) {
      Map<String, String> outputs = (Map<String, String>) details.get("outputs");
      Map<String, String> retVal = new HashMap<>();
      Set<String> keys = new HashSet<>();
      if (requiredKeys != null) {
        keys.addAll(requiredKeys);
      }
      if (optionalKeys != null) {
        keys.addAll(optionalKeys);
      }
      for (String key : keys) {
        String value = outputs.get(key);
        if (value != null) {
          retVal.put(key, value);
        } else {
          if (requiredKeys != null && requiredKeys.contains(key)) {
            return null;
          }
        }
      }
      return retVal;
    } else {
      return null;
    }
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Collects fields for a new CloudResources; the plural setters replace a field, while withHost,
   * withLoadBalancer, withNotification and withTransientError add to it. Nothing is checked, so
   * any field may still be null at build.
   */
  public static class Builder
  {
    private String key;
    private Notifications notifications;
    private Map<String, Object> cloudFormationDetails;
    private CloudFormationStatus cloudFormationStatus;
    private Map<ImplyNodeType, List<Instance>> hosts;
    private Map<String, String> loadBalancers;
    private DateTime fetchTime;
    private DateTime lastModified;
    private Map<String, ValueAndUrl> urls;
    private List<String> transientErrors;
    private List<RdsUpdateInfo> pendingRdsUpdates;

    private Builder()
    {

    }

    /**
     * Lays the record's non-null fields over the builder, by the same rule as merge, so calling it
     * twice puts a partial record over a full one. Maps and lists are taken by reference, not
     * copied, so a later withHost or withLoadBalancer adds to the record's own map.
     */
    public Builder withCloudResources(CloudResources cloudResources)
    {
      if (cloudResources == null) {
        return this;
      }
      if (cloudResources.key != null) {
        this.key = cloudResources.key;
      }
      if (cloudResources.notifications != null) {
        this.notifications = cloudResources.notifications;
      }
      if (cloudResources.details != null) {
        this.cloudFormationDetails = cloudResources.details;
      }
      if (cloudResources.cloudFormationStatus != null) {
        this.cloudFormationStatus = cloudResources.cloudFormationStatus;
      }
      if (cloudResources.hosts != null) {
        this.hosts = cloudResources.hosts;
      }
      if (cloudResources.loadBalancers != null) {
        this.loadBalancers = cloudResources.loadBalancers;
      }
      if (cloudResources.fetchTime != null) {
        this.fetchTime = cloudResources.fetchTime;
      }
      if (cloudResources.lastModified != null) {
        this.lastModified = cloudResources.lastModified;
      }
      if (cloudResources.urls != null) {
        this.urls = cloudResources.urls;
      }
      if (cloudResources.transientErrors != null) {
        this.transientErrors = cloudResources.transientErrors;
      }
      if (cloudResources.pendingRdsUpdates != null) {
        this.pendingRdsUpdates = cloudResources.pendingRdsUpdates;
      }
      return this;
    }

    public Builder withKey(String key)
    {
      this.key = key;
      return this;
    }

    /**
     * With merge true and notifications already set, the new ones are combined through
     * Notifications.merge; otherwise they replace the current value, even when the new value is
     * null.
     */
    public Builder withNotifications(Notifications newNotifications, boolean merge)
    {
      if (this.notifications != null && merge) {
        this.notifications = this.notifications.merge(newNotifications);
      } else {
        this.notifications = newNotifications;
      }
      return this;
    }


    /**
     * Starts a new Notifications holding this notification when none is set; otherwise hands it to
     * the current object's addNotification and ignores the return value.
     */
    public Builder withNotification(Notification notification)
    {
      if (this.notifications != null) {
        this.notifications.addNotification(notification);
      } else {
        this.notifications = new Notifications().addNotification(notification);
      }
      return this;
    }

    public Builder withCloudFormationDetails(Map<String, Object> cloudFormationDetails)
    {
      this.cloudFormationDetails = cloudFormationDetails;
      return this;
    }

    public Builder withCloudFormationStatus(CloudFormationStatus cloudFormationStatus)
    {
      this.cloudFormationStatus = cloudFormationStatus;
      return this;
    }

    public Builder withHosts(Map<ImplyNodeType, List<Instance>> hosts)
    {
      // Copies only the outer map: a later withHost adds new node types without touching the
      // caller's map, but appends to an existing type's list in place, and that list is the
      // caller's.
      this.hosts = hosts != null ? new HashMap<>(hosts) : hosts;
      return this;
    }

    /**
     * Creates the map and the node type's list on first use; for example, two calls for the same
     * type give one list of two instances.
     */
    public Builder withHost(ImplyNodeType nodeType, Instance instance)
    {
      if (this.hosts == null) {
        this.hosts = new HashMap<>();
      }
      if (!this.hosts.containsKey(nodeType)) {
        this.hosts.put(nodeType, new ArrayList<>());
      }
      this.hosts.get(nodeType).add(instance);
      return this;
    }

    public Builder withLoadBalancers(Map<String, String> loadBalancers)
    {
      this.loadBalancers = loadBalancers != null ? new HashMap<>(loadBalancers) : loadBalancers;
      return this;
    }

    /**
     * Adds or replaces the URL for one access type, creating the map on first use.
     */
    public Builder withLoadBalancer(String access, String url)
    {
      if (this.loadBalancers == null) {
        this.loadBalancers = new HashMap<>();
      }
      this.loadBalancers.put(access, url);
      return this;
    }

    public Builder withFetchTime(DateTime fetchTime)
    {
      this.fetchTime = fetchTime;
      return this;
    }

    public Builder withLastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return this;
    }

    public Builder withUrls(Map<String, ValueAndUrl> urls)
    {
      this.urls = urls;
      return this;
    }

    /**
     * Appends only the exception's message, which may be null, creating the list on first use.
     */
    public Builder withTransientError(Exception e)
    {
      if (this.transientErrors == null) {
        this.transientErrors = new ArrayList<>();
      }
      this.transientErrors.add(e.getMessage());
      return this;
    }

    public Builder withPendingRdsUpdates(List<RdsUpdateInfo> pendingRdsUpdates)
    {
      this.pendingRdsUpdates = pendingRdsUpdates;
      return this;
    }

    /**
     * The constructor copies the hosts and load balancer maps, so builder calls after build do not
     * change the built record's outer maps.
     */
    public CloudResources build()
    {
      return new CloudResources(
          key,
          notifications,
          cloudFormationDetails,
          cloudFormationStatus,
          hosts,
          loadBalancers,
          fetchTime,
          lastModified,
          urls,
          transientErrors,
          pendingRdsUpdates
      );
    }
  }
}
