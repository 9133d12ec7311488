package io.imply.cloud.cache;

import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Key of a {@link Cache} entry: the kind of entry plus the values that pick it out. Keys of
 * different kinds never match, nor do keys of one kind with different values, so for example a
 * cluster by id, by id and version, and by id and visibility are three separate entries.
 */
@EqualsAndHashCode
public class CacheKey
{
  private final String kind;
  private final List<Object> values;

  private CacheKey(String kind, Object... values)
  {
    this.kind = kind;
    this.values = Arrays.asList(values);
  }

  public static CacheKey account(String accountId)
  {
    return new CacheKey("account", accountId);
  }

  public static CacheKey user(String userId)
  {
    return new CacheKey("user", userId);
  }

  public static CacheKey cluster(String clusterId)
  {
    return new CacheKey("cluster", clusterId);
  }

  public static CacheKey cluster(String clusterId, int version)
  {
    return new CacheKey("clusterVersion", clusterId, version);
  }

  public static CacheKey cluster(String clusterId, DeletedVisibility deletedVisibility)
  {
    return new CacheKey("clusterVisibility", clusterId, deletedVisibility);
  }

  /**
   * The list of cluster ids of an account (or of the ALL_ pseudo-account) under one visibility.
   */
  public static CacheKey clusterList(String accountId, DeletedVisibility deletedVisibility)
  {
    return new CacheKey("clusterList", accountId, deletedVisibility);
  }

  public static CacheKey clusterNodes(String clusterId)
  {
    return new CacheKey("clusterNodes", clusterId);
  }

  /**
   * The list of the cluster ids of all cluster nodes entries.
   */
  public static CacheKey clusterNodesList()
  {
    return new CacheKey("clusterNodesList");
  }

  public static CacheKey entityState(String entityId)
  {
    return new CacheKey("entityState", entityId);
  }

  public static CacheKey instanceHealth(String instanceHealthKey)
  {
    return new CacheKey("instanceHealth", instanceHealthKey);
  }

  public static CacheKey notifications(String entityKey)
  {
    return new CacheKey("notifications", entityKey);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("kind", kind)
        .append("values", values)
        .toString();
  }
}
