/*
 * Defines a fixed set of feature flags whose string form is the lower-camel version of each
 * constant name, and checks whether a given string matches one of those forms.
 */
package io.imply.cloud;

import com.google.common.base.CaseFormat;

import java.util.Arrays;

public enum FeatureFlags
{
  S3_SIGNATURE_V2(),
  USE_INDEXERS(),
  SINGLE_AZ(),
  RESERVE_THREADS_FOR_NON_QUERY_REQUESTS(),
  KEYCLOAK_AUTH(),
  RDS_SNAPSHOT_ON_TERMINATION(),
  ENFORCE_IMDSV2(),
  POD_COLOCATION(),
  USE_JAVA17(),
  USE_JAVA21(),
  USE_ARM_NODES(),
  K8S_TASK_SCHEDULING(),
  AZ_AWARE_TIER_SELECTION(),
  IMMUTABLE_CONTAINERS(),
  API_KEY_AUTH(),
  ALLOW_MIGRATION_ACCESS(),
  CONTINUOUS_PROFILING(),
  DISABLE_EXTERNAL_ELB(),
  ENABLE_DEREGISTER_INSTANCES_FROM_ELB(),
  USE_LOCAL_STORAGE(),
  SURGE_MASTER_QUERY_PODS(),
  USE_JEMALLOC_ALLOCATOR(),
  SINGLE_SERVICE_MASTER_PODS(),
  SINGLE_SERVICE_QUERY_PODS(),
  HISTORICAL_TIER_ALIASES(),
  ROOTLESS_DRUID_CONTAINER();

  @Override
  public String toString()
  {
    // Converts the constant name from upper underscore to lower camel: USE_JAVA17 becomes
    // useJava17, and S3_SIGNATURE_V2 becomes s3SignatureV2.
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name());
  }

  public static boolean isSupported(String camelString)
  {
    // Matching is exact and case-sensitive against toString, so the constant name itself
    // (USE_JAVA17) or null returns false; each call scans every constant.
    return Arrays.stream(FeatureFlags.values()).anyMatch(x -> x.toString().equals(camelString));
  }
}
