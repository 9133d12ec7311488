/*
 * Builds telemetry metric events and metric names tagged with identifiers from a cluster or an
 * account. Builder overloads start a MetricEvent and attach attributes; the metric overloads
 * simply build that result. The named overloads put the account and cluster ids ahead of the
 * caller's attributes before passing everything to Event.name.
 */
package io.imply.cloud.telemetry;

import com.codahale.metrics.MetricRegistry;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.telemetry.Attribute;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;

import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A thin layer on top of the underlying telemetry library that attaches environment details from the current cluster
 * automatically.
 */
public interface CloudEvent
{
  String REQUEST_ID = "request_id";
  String IMPLY_VERSION = "imply_version";

  /**
   * Without an explicit value the metric counts a single occurrence, value 1.
   */
  static MetricEvent.Builder metricBuilder(final String metric, final Cluster cluster)
  {
    return metricBuilder(metric, 1, cluster);
  }

  static MetricEvent.Builder metricBuilder(final String metric, final Number value, final Cluster cluster)
  {
    // A cluster contributes three attributes: its account id as organization, its cluster id as
    // project, and its Imply version.
    return MetricEvent.builder(metric, value)
                      .addAttribute(Attribute.ORGANIZATION_ID, cluster.getAccountId())
                      .addAttribute(Attribute.PROJECT_ID, cluster.getClusterId())
                      .addAttribute(IMPLY_VERSION, cluster.getImplyVersion());
  }

  static MetricEvent metric(final String metric, final Cluster cluster)
  {
    return metricBuilder(metric, cluster).build();
  }

  static MetricEvent metric(final String metric, final Number value, final Cluster cluster)
  {
    return metricBuilder(metric, value, cluster).build();
  }

  static MetricEvent.Builder metricBuilder(final String metric, final Account account)
  {
    return metricBuilder(metric, 1, account);
  }

  /**
   * An account carries only the organization id, with no project or version attributes.
   */
  static MetricEvent.Builder metricBuilder(final String metric, final Number value, final Account account)
  {
    return MetricEvent.builder(metric, value)
                      .addAttribute(Attribute.ORGANIZATION_ID, account.getAccountId());
  }

  static MetricEvent metric(final String metric, final Account account)
  {
    return metricBuilder(metric, account).build();
  }

  static MetricEvent metric(final String metric, final Number value, final Account account)
  {
    return metricBuilder(metric, value, account).build();
  }

  static String named(final String metric, final Cluster cluster, final String... attrs)
  {
    // nullToEmpty lets callers pass a null varargs array; for example attrs {"v1.2"} becomes
    // {accountId, clusterId, "v1_2"} before naming.
    return Event.name(
        metric,
        ArrayUtils.insert(0, sanitize(ArrayUtils.nullToEmpty(attrs)), cluster.getAccountId(), cluster.getClusterId())
    );
  }

  static String named(
      final Class<?> clazz,
      final String name,
      final Cluster cluster,
      final String... attrs
  )
  {
    // MetricRegistry.name joins the class's full name and the given name with a dot, so this is
    // the cluster form prefixed by the class.
    return named(MetricRegistry.name(clazz, name), cluster, attrs);
  }

  static String[] sanitize(final String... attrs)
  {
    // Each dot becomes an underscore, so "a.b" turns into "a_b"; a new array is returned and the
    // input is left untouched.
    return Stream.of(attrs)
                 .map(attr -> attr.replace(".", "_"))
                 .toArray(String[]::new);
  }
}
