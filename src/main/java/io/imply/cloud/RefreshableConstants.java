/*
 * Keeps a process-wide cache of catalog data (versions, instance types, configurations, plans and
 * keyed maps) that is parsed from JSON strings and replaced on each refresh. refresh asks getJobs
 * for a platform-dependent list of RefreshJob descriptors, each tying a config key and Jackson
 * type to a getter and a setter of this class, then runs update on every job in list order. update
 * fetches the raw string for the key, parses it, and calls the setter only when the result is
 * non-null and differs from what the getter returns. Fields are volatile and swapped as whole
 * references, and getters turn null into an empty collection. The lookup methods resolve AMIs and
 * versions against whatever data is currently loaded.
 */
package io.imply.cloud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.model.AdditionalFiles;
import io.imply.cloud.model.AmiRegion;
import io.imply.cloud.model.Architecture;
import io.imply.cloud.model.ClusterSizeDetails;
import io.imply.cloud.model.ColdTierClusterSizeDetails;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.DataUnitType;
import io.imply.cloud.model.DruidConfiguration;
import io.imply.cloud.model.DruidExtensions;
import io.imply.cloud.model.DruidInstanceTypeConfig;
import io.imply.cloud.model.DruidRoleMapping;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.LicenseEntitlement;
import io.imply.cloud.model.MasterUnitType;
import io.imply.cloud.model.PivotConfiguration;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.ProjectPlan;
import io.imply.cloud.model.QueryUnitType;
import io.imply.cloud.model.Region;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;

@LazySingleton
@SuperBuilder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RefreshableConstants
{
  private static final Logger log = Logger.from(RefreshableConstants.class);

  /**
   * Used only by update, to turn each supplied config string into the job's target type.
   */
  private final ObjectMapper objectMapper;
  /**
   * Each data field starts null on the injected instance and is later replaced by a whole new
   * reference, never changed in place here; volatile makes a refresh on one thread visible to
   * readers on other threads as either the old or the new collection.
   */
  private volatile List<AmiRegion> amiForRegion;
  private volatile List<ImplyVersion> supportedImplyVersions;
  private volatile List<InstanceType> supportedMasterInstanceTypes;
  private volatile List<InstanceType> supportedQueryInstanceTypes;
  private volatile List<InstanceType> supportedDataInstanceTypes;
  private volatile List<InstanceType> supportedDbInstanceTypes;
  private volatile List<InstanceType> supportedIngestInstanceTypes;
  private volatile List<DruidInstanceTypeConfig> druidInstanceTypeConfigurations;
  private volatile List<DruidExtensions> druidExtensions;
  private volatile List<PivotConfiguration> pivotConfigurations;
  private volatile List<String> clusterHealthCheckExclusions;
  private volatile List<FeatureFlag> featureFlags;
  private volatile List<AdditionalFiles> additionalFiles;
  private volatile List<DruidConfiguration> druidConfigurations;
  private volatile List<ColdTierClusterSizeDetails> coldTierClusterSizeDetails;
  private volatile List<DruidRoleMapping> druidRoleMappings;
  private volatile List<LicenseEntitlement> licenseEntitlements;
  /**
   * Map keys are passed through from the parsed JSON unchanged and are not interpreted anywhere in
   * this class.
   */
  private volatile Map<String, List<ClusterSizeDetails>> projectSizeMap;
  private volatile List<ProjectPlan> projectPlans;
  private volatile Map<String, List<DataUnitType>> dataUnitTypeMap;
  private volatile Map<String, List<MasterUnitType>> masterUnitTypeMap;
  private volatile Map<String, List<QueryUnitType>> queryUnitTypeMap;

  /**
   * Leaves every data field null, so until a refresh runs, isEmpty returns true and each getter
   * returns an empty collection.
   */
  @Inject
  public RefreshableConstants(ObjectMapper objectMapper)
  {
    this.objectMapper = objectMapper;
  }

  /**
   * Unlike the other setters this one is public, and it stores the list as given with no
   * filtering.
   */
  public void setAmiForRegion(List<AmiRegion> amiForRegion)
  {
    this.amiForRegion = amiForRegion;
  }

  private void setSupportedImplyVersions(List<ImplyVersion> supportedImplyVersions)
  {
    this.supportedImplyVersions = supportedImplyVersions;
  }

  /**
   * A null list is kept as null, so the getter later reports an empty list; otherwise a new list
   * is built without null entries and without entries whose isNotNull check fails, e.g. input [a,
   * null, b] where b.isNotNull() is false is stored as [a].
   */
  private void setSupportedMasterInstanceTypes(List<InstanceType> supportedMasterInstanceTypes)
  {
    this.supportedMasterInstanceTypes = supportedMasterInstanceTypes == null ?
                                        null :
                                        supportedMasterInstanceTypes.stream()
                                                                    .filter(Objects::nonNull)
                                                                    .filter(InstanceType::isNotNull)
                                                                    .collect(Collectors.toList());
  }

  /**
   * Same rule as the master instance types: null stays null, and null entries and those failing
   * isNotNull are dropped into a new list.
   */
  private void setSupportedQueryInstanceTypes(List<InstanceType> supportedQueryInstanceTypes)
  {
    this.supportedQueryInstanceTypes = supportedQueryInstanceTypes == null ?
                                       null :
                                       supportedQueryInstanceTypes.stream()
                                                                  .filter(Objects::nonNull)
                                                                  .filter(InstanceType::isNotNull)
                                                                  .collect(Collectors.toList());
  }

  /**
   * Same null-and-isNotNull filtering as the other instance-type setters.
   */
  private void setSupportedDataInstanceTypes(List<InstanceType> supportedDataInstanceTypes)
  {
    this.supportedDataInstanceTypes = supportedDataInstanceTypes == null ?
                                      null :
                                      supportedDataInstanceTypes.stream()
                                                                .filter(Objects::nonNull)
                                                                .filter(InstanceType::isNotNull)
                                                                .collect(Collectors.toList());
  }

  /**
   * Same null-and-isNotNull filtering as the other instance-type setters.
   */
  private void setSupportedDbInstanceTypes(List<InstanceType> supportedDbInstanceTypes)
  {
    this.supportedDbInstanceTypes = supportedDbInstanceTypes == null ?
                                    null :
                                    supportedDbInstanceTypes.stream()
                                                            .filter(Objects::nonNull)
                                                            .filter(InstanceType::isNotNull)
                                                            .collect(Collectors.toList());
  }

  /**
   * Same null-and-isNotNull filtering as the other instance-type setters.
   */
  private void setSupportedIngestInstanceTypes(List<InstanceType> supportedIngestInstanceTypes)
  {
    this.supportedIngestInstanceTypes = supportedIngestInstanceTypes == null ?
                                        null :
                                        supportedIngestInstanceTypes.stream()
                                                                    .filter(Objects::nonNull)
                                                                    .filter(InstanceType::isNotNull)
                                                                    .collect(Collectors.toList());
  }

  /**
   * Drops null entries and entries whose isNotEmpty check is false; a null input list stays null.
   */
  private void setDruidInstanceTypeConfigurations(List<DruidInstanceTypeConfig> druidInstanceTypeConfigurations)
  {
    this.druidInstanceTypeConfigurations = druidInstanceTypeConfigurations == null ?
                                           null :
                                           druidInstanceTypeConfigurations.stream()
                                                                          .filter(Objects::nonNull)
                                                                          .filter(DruidInstanceTypeConfig::isNotEmpty)
                                                                          .collect(Collectors.toList());
  }

  /**
   * Stored as given; null entries are not removed, unlike the filtered setters.
   */
  private void setDruidExtensions(List<DruidExtensions> druidExtensions)
  {
    this.druidExtensions = druidExtensions;
  }

  private void setPivotConfigurations(List<PivotConfiguration> pivotConfigurations)
  {
    this.pivotConfigurations = pivotConfigurations;
  }

  private void setClusterHealthCheckExclusions(List<String> clusterHealthCheckExclusions)
  {
    this.clusterHealthCheckExclusions = clusterHealthCheckExclusions;
  }

  private void setFeatureFlags(List<FeatureFlag> featureFlags)
  {
    this.featureFlags = featureFlags;
  }

  private void setAdditionalFiles(List<AdditionalFiles> additionalFiles)
  {
    this.additionalFiles = additionalFiles;
  }

  /**
   * Drops null entries and entries whose isNotEmpty check is false, so a JSON list with blank
   * objects yields only the populated ones.
   */
  private void setDruidConfigurations(List<DruidConfiguration> druidConfigurations)
  {
    this.druidConfigurations = druidConfigurations == null ?
                               null :
                               druidConfigurations.stream()
                                                  .filter(Objects::nonNull)
                                                  .filter(DruidConfiguration::isNotEmpty)
                                                  .collect(Collectors.toList());
  }

  /**
   * Same null and isNotEmpty filtering as the Druid configuration setter.
   */
  private void setColdTierClusterSizeDetails(List<ColdTierClusterSizeDetails> coldTierClusterSizeDetails)
  {
    this.coldTierClusterSizeDetails = coldTierClusterSizeDetails == null ?
                                      null :
                                      coldTierClusterSizeDetails.stream()
                                                                .filter(Objects::nonNull)
                                                                .filter(ColdTierClusterSizeDetails::isNotEmpty)
                                                                .collect(Collectors.toList());
  }


  /**
   * Stored as given; the map and its inner lists are not filtered.
   */
  private void setProjectSizeMap(Map<String, List<ClusterSizeDetails>> projectSizeMap)
  {
    this.projectSizeMap = projectSizeMap;
  }

  private void setProjectPlans(List<ProjectPlan> projectPlans)
  {
    this.projectPlans = projectPlans;
  }

  private void setDataUnitTypeMap(Map<String, List<DataUnitType>> dataUnitTypeMap)
  {
    this.dataUnitTypeMap = dataUnitTypeMap;
  }

  private void setMasterUnitTypeMap(Map<String, List<MasterUnitType>> masterUnitTypeMap)
  {
    this.masterUnitTypeMap = masterUnitTypeMap;
  }

  private void setQueryUnitTypeMap(Map<String, List<QueryUnitType>> queryUnitTypeMap)
  {
    this.queryUnitTypeMap = queryUnitTypeMap;
  }

  /**
   * Drops null entries and entries whose isNotEmpty check is false; a null input stays null.
   */
  private void setDruidRoleMappings(List<DruidRoleMapping> druidRoleMappings)
  {
    this.druidRoleMappings = druidRoleMappings == null ? null : druidRoleMappings.stream()
                                                                                .filter(Objects::nonNull)
                                                                                .filter(DruidRoleMapping::isNotEmpty)
                                                                                .collect(Collectors.toList());
  }

  private void setLicenseEntitlements(List<LicenseEntitlement> licenseEntitlements)
  {
    this.licenseEntitlements = licenseEntitlements;
  }

  /**
   * emptyIfNull hands back the stored list itself when one is loaded, and an empty list only while
   * the field is null; the same rule holds for every list getter below.
   */
  public List<AmiRegion> getAmiForRegion()
  {
    return ListUtils.emptyIfNull(amiForRegion);
  }

  public List<ImplyVersion> getSupportedImplyVersions()
  {
    return ListUtils.emptyIfNull(supportedImplyVersions);
  }

  public List<InstanceType> getSupportedMasterInstanceTypes()
  {
    return ListUtils.emptyIfNull(supportedMasterInstanceTypes);
  }

  public List<InstanceType> getSupportedQueryInstanceTypes()
  {
    return ListUtils.emptyIfNull(supportedQueryInstanceTypes);
  }

  public List<InstanceType> getSupportedDataInstanceTypes()
  {
    return ListUtils.emptyIfNull(supportedDataInstanceTypes);
  }

  public List<InstanceType> getSupportedDbInstanceTypes()
  {
    return ListUtils.emptyIfNull(supportedDbInstanceTypes);
  }

  public List<InstanceType> getSupportedIngestInstanceTypes()
  {
    return ListUtils.emptyIfNull(supportedIngestInstanceTypes);
  }

  public List<DruidInstanceTypeConfig> getDruidInstanceTypeConfigurations()
  {
    return ListUtils.emptyIfNull(druidInstanceTypeConfigurations);
  }

  public List<DruidExtensions> getDruidExtensions()
  {
    return ListUtils.emptyIfNull(druidExtensions);
  }

  public List<PivotConfiguration> getPivotConfigurations()
  {
    return ListUtils.emptyIfNull(pivotConfigurations);
  }

  public List<String> getClusterHealthCheckExclusions()
  {
    return ListUtils.emptyIfNull(clusterHealthCheckExclusions);
  }

  public List<FeatureFlag> getFeatureFlags()
  {
    return ListUtils.emptyIfNull(featureFlags);
  }

  public List<AdditionalFiles> getAdditionalFiles()
  {
    return ListUtils.emptyIfNull(additionalFiles);
  }

  public List<DruidConfiguration> getDruidConfigurations()
  {
    return ListUtils.emptyIfNull(druidConfigurations);
  }

  public List<ColdTierClusterSizeDetails> getColdTierClusterSizeDetails()
  {
    return ListUtils.emptyIfNull(coldTierClusterSizeDetails);
  }

  /**
   * MapUtils.emptyIfNull gives the stored map when loaded and an empty map while the field is
   * null; the other map getters follow the same rule.
   */
  public Map<String, List<ClusterSizeDetails>> getProjectSizeMap()
  {
    return MapUtils.emptyIfNull(projectSizeMap);
  }

  public List<ProjectPlan> getProjectPlans()
  {
    return ListUtils.emptyIfNull(projectPlans);
  }

  public Map<String, List<DataUnitType>> getDataUnitTypeMap()
  {
    return MapUtils.emptyIfNull(dataUnitTypeMap);
  }

  public Map<String, List<MasterUnitType>> getMasterUnitTypeMap()
  {
    return MapUtils.emptyIfNull(masterUnitTypeMap);
  }

  public Map<String, List<QueryUnitType>> getQueryUnitTypeMap()
  {
    return MapUtils.emptyIfNull(queryUnitTypeMap);
  }

  public List<DruidRoleMapping> getDruidRoleMappings()
  {
    return ListUtils.emptyIfNull(druidRoleMappings);
  }

  public List<LicenseEntitlement> getLicenseEntitlements()
  {
    return ListUtils.emptyIfNull(licenseEntitlements);
  }

  /**
   * implyVersion must be non-null because its comparable version is read directly; the resulting
   * region map comes from AmiRegion, which is handed this instance, and a region missing from that
   * map yields null rather than an error.
   */
  public String lookupAmiForRegion(Region region, ImplyVersion implyVersion, Architecture architecture)
  {
    Map<Region, String> versionedAmiRegion = AmiRegion.getForComparableImplyVersion(implyVersion.getComparableVersion(), architecture, this);
    return versionedAmiRegion.get(region);
  }

  /**
   * Variant of the AMI lookup that first derives the CPU architecture from the named instance type
   * and throws instead of returning null.
   */
  public String lookupAmiByInstanceTypeForRegion(
      Region region,
      ImplyVersion implyVersion,
      List<InstanceType> supportedInstanceTypes,
      String instanceTypeName
  )
  {
    // Picks the first entry whose name equals instanceTypeName exactly; if the list has no such
    // entry, an IAE naming the instance type and region is thrown before any AMI lookup happens.
    Architecture architecture = supportedInstanceTypes.stream()
                                                      .filter(x -> x.getInstanceType().equals(instanceTypeName))
                                                      .findFirst()
                                                      .orElseThrow(() -> new IAE(
                                                          "Unsupported instanceType [%s] in AWS region [%s]",
                                                          instanceTypeName,
                                                          region.getName()
                                                      )).getArchitecture();

    Map<Region, String> versionedAmiRegion = AmiRegion.getForComparableImplyVersion(implyVersion.getComparableVersion(), architecture, this);
    String ami = versionedAmiRegion.get(region);
    // A region absent from the version's map is reported as unsupported instead of being returned
    // as null.
    if (ami == null) {
      throw new IAE("Unsupported AWS region [%s]", region.getName());
    }
    return ami;
  }

  /**
   * Returns null for a null version or when no supported version matches; matching uses exact
   * string equality on getVersion, and the first match wins if duplicates exist.
   */
  public ImplyVersion lookupImplyVersion(String version)
  {
    return version == null ? null : getSupportedImplyVersions().stream()
                                                               .filter(x -> version.equals(x.getVersion()))
                                                               .findFirst()
                                                               .orElse(null);
  }

  /**
   * When the version is not in the supported list, or its entry has no comparable version, a
   * ComparableVersion is built straight from the raw string, so unknown versions still yield a
   * value.
   */
  public ComparableVersion lookupComparableVersion(String version)
  {
    ImplyVersion implyVersion = lookupImplyVersion(version);
    return (implyVersion != null && implyVersion.getComparableVersion() != null)
    ? implyVersion.getComparableVersion()
    : new ComparableVersion(version);
  }

  /**
   * The five jobs added first run on every platform; each later group is added at most once, so no
   * job appears twice even though the conditions overlap. For example, with isAWS true, the
   * platform equal to AWS, and isSaaS, isIOW and isKubernetesMode false, the list holds 5 + 4 + 1
   * + 5 = 15 jobs. Fields whose group is not added stay null, and their getters return empty
   * collections.
   */
  protected List<RefreshJob<?>> getJobs(
      RefreshableConstantsConfig refreshableConstantsConfig,
      ApplicationConfig applicationConfig
  )
  {
    ImmutableList.Builder<RefreshJob<?>> jobsListBuilder = ImmutableList.builder();
    // The last constructor argument is only a label for the refresh summary log, so it can differ
    // from the field name, as with defaultDruidConfigurations here.
    jobsListBuilder.add(
        new RefreshJob<>(
                refreshableConstantsConfig.getImplyVersionsKey(),
                new TypeReference<List<ImplyVersion>>()
                {
                },
                this::getSupportedImplyVersions,
                this::setSupportedImplyVersions,
                "implyVersions"
        ),
        new RefreshJob<>(
                refreshableConstantsConfig.getFeatureFlagsKey(),
                new TypeReference<List<FeatureFlag>>()
                {
                },
                this::getFeatureFlags,
                this::setFeatureFlags,
                "featureFlags"
        ),
        new RefreshJob<>(
                refreshableConstantsConfig.getDruidExtensionsKey(),
                new TypeReference<List<DruidExtensions>>()
                {
                },
                this::getDruidExtensions,
                this::setDruidExtensions,
                "druidExtensions"
        ),
        new RefreshJob<>(
                refreshableConstantsConfig.getAdditionalFilesKey(),
                new TypeReference<List<AdditionalFiles>>()
                {
                },
                this::getAdditionalFiles,
                this::setAdditionalFiles,
                "additionalFiles"
        ),
        new RefreshJob<>(
                refreshableConstantsConfig.getDruidConfigurationsKey(),
                new TypeReference<List<DruidConfiguration>>()
                {
                },
                this::getDruidConfigurations,
                this::setDruidConfigurations,
                "defaultDruidConfigurations"
        )
                    );
    // Instance-type catalogs and per-instance-type Druid configurations are loaded when either the
    // Kubernetes or the AWS mode flag is set.
    if (applicationConfig.isKubernetesMode() || applicationConfig.isAWS()) {
      jobsListBuilder.add(
          new RefreshJob<>(
              refreshableConstantsConfig.getMasterInstanceTypesKey(),
              new TypeReference<List<InstanceType>>()
              {
              },
              this::getSupportedMasterInstanceTypes,
              this::setSupportedMasterInstanceTypes,
              "masterInstanceTypes"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getQueryInstanceTypesKey(),
              new TypeReference<List<InstanceType>>()
              {
              },
              this::getSupportedQueryInstanceTypes,
              this::setSupportedQueryInstanceTypes,
              "queryInstanceTypes"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getDataInstanceTypesKey(),
              new TypeReference<List<InstanceType>>()
              {
              },
              this::getSupportedDataInstanceTypes,
              this::setSupportedDataInstanceTypes,
              "dataInstanceTypes"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getDruidInstanceTypeConfigurationsKey(),
              new TypeReference<List<DruidInstanceTypeConfig>>()
              {
              },
              this::getDruidInstanceTypeConfigurations,
              this::setDruidInstanceTypeConfigurations,
              "instanceTypeDruidConfigurations"
          )
      );
    }
    // License entitlements are loaded for AWS, SaaS or IOW deployments.
    if (applicationConfig.isAWS() || applicationConfig.isSaaS() || applicationConfig.isIOW()) {
      jobsListBuilder.add(new RefreshJob<>(
          refreshableConstantsConfig.getLicenseEntitlementsKey(),
          new TypeReference<List<LicenseEntitlement>>()
          {
          },
          this::getLicenseEntitlements,
          this::setLicenseEntitlements,
          "licenseEntitlements"
      ));

    }
    // This group depends on the platform value equalling Platform.AWS, not on the isAWS flag used
    // in the conditions above.
    if (Platform.AWS.equals(applicationConfig.getPlatform())) {
      jobsListBuilder.add(
          new RefreshJob<>(
              refreshableConstantsConfig.getPivotConfigurationsKey(),
              new TypeReference<List<PivotConfiguration>>()
              {
              },
              this::getPivotConfigurations,
              this::setPivotConfigurations,
              "defaultPivotConfigurations"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getAmiForRegionKey(),
              new TypeReference<List<AmiRegion>>()
              {
              },
              this::getAmiForRegion,
              this::setAmiForRegion,
              "amiForRegion"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getDbInstanceTypesKey(),
              new TypeReference<List<InstanceType>>()
              {
              },
              this::getSupportedDbInstanceTypes,
              this::setSupportedDbInstanceTypes,
              "dbInstanceTypes"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getClusterHealthCheckExclusionsKey(),
              new TypeReference<List<String>>()
              {
              },
              this::getClusterHealthCheckExclusions,
              this::setClusterHealthCheckExclusions,
              "healthCheckExclusions"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getColdTierClusterSizeDetailsKey(),
              new TypeReference<List<ColdTierClusterSizeDetails>>()
              {
              },
              this::getColdTierClusterSizeDetails,
              this::setColdTierClusterSizeDetails,
              "coldTierClusterSizeDetails"
          )
      );
    }
    // Only SaaS loads the sizing, plan and unit-type data, which is the map-shaped content parsed
    // with Map type references.
    if (applicationConfig.isSaaS()) {
      jobsListBuilder.add(
          new RefreshJob<>(
              refreshableConstantsConfig.getProjectSizeMapKey(),
              new TypeReference<Map<String, List<ClusterSizeDetails>>>()
              {
              },
              this::getProjectSizeMap,
              this::setProjectSizeMap,
              "projectSizeMap"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getProjectPlanListKey(),
              new TypeReference<List<ProjectPlan>>()
              {
              },
              this::getProjectPlans,
              this::setProjectPlans,
              "projectPlanList"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getDataUnitTypeMapKey(),
              new TypeReference<Map<String, List<DataUnitType>>>()
              {
              },
              this::getDataUnitTypeMap,
              this::setDataUnitTypeMap,
              "dataUnitTypeMap"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getMasterUnitTypeMapKey(),
              new TypeReference<Map<String, List<MasterUnitType>>>()
              {
              },
              this::getMasterUnitTypeMap,
              this::setMasterUnitTypeMap,
              "masterUnitTypeMap"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getQueryUnitTypeMapKey(),
              new TypeReference<Map<String, List<QueryUnitType>>>()
              {
              },
              this::getQueryUnitTypeMap,
              this::setQueryUnitTypeMap,
              "queryUnitTypeMap"
          )
      );
    }
    // Ingest instance types and Druid role mappings are shared between SaaS and IOW deployments.
    if (applicationConfig.isSaaS() || applicationConfig.isIOW()) {
      jobsListBuilder.add(
          new RefreshJob<>(
              refreshableConstantsConfig.getIngestInstanceTypesKey(),
              new TypeReference<List<InstanceType>>()
              {
              },
              this::getSupportedIngestInstanceTypes,
              this::setSupportedIngestInstanceTypes,
              "ingestInstanceTypes"
          ),
          new RefreshJob<>(
              refreshableConstantsConfig.getDruidRoleMappings(),
              new TypeReference<List<DruidRoleMapping>>()
              {
              },
              this::getDruidRoleMappings,
              this::setDruidRoleMappings,
              "druidRoleMappings"
          )
      );

    }
    // The immutable list order is the order in which refresh applies the jobs and lists their
    // names in the summary log.
    return jobsListBuilder.build();
  }

  /**
   * Jobs are independent: with failOnException false, a failing job is logged and the rest still
   * run; with it true, the first failure propagates, later jobs are skipped, and jobs already
   * applied stay applied because nothing is rolled back.
   */
  public void refresh(
      final RefreshableConstantsConfig refreshableConstantsConfig,
      final UnaryOperator<String> configSupplier,
      final ApplicationConfig applicationConfig,
      boolean failOnException
  )
  {
    final List<RefreshJob<?>> jobs = getJobs(refreshableConstantsConfig, applicationConfig);

    // Collects one label per job that actually changed a value, in job order.
    final List<String> refreshedConfigs = new ArrayList<>();
    for (final RefreshJob<?> job : jobs) {
      update(job, configSupplier, failOnException, refreshedConfigs);
    }

    // The summary is logged only when at least one value changed, e.g. "[implyVersions]->k1 /
    // [featureFlags]->k2"; when an exception escapes, this line is never reached.
    if (!refreshedConfigs.isEmpty()) {
      log.info(false, "Updated configurations for: %s", Joiner.on(" / ").join(refreshedConfigs));
    }
  }

  /**
   * Updates a refreshable configuration.
   *
   * @param job              the {@link RefreshJob} with parsing and updating rules for a specific configuration
   * @param configSupplier   a function that supplies configuration strings
   * @param failOnException  if true, exceptions thrown during the execution of this job are rethrown. If false,
   *                         exceptions are swallowed.
   * @param refreshedConfigs a {@link List} of configuration names that will be updated. this list will be appended to
   *                         with any configuration name that this job changed the value of.
   */
  private <T> void update(
      final RefreshJob<T> job,
      final UnaryOperator<String> configSupplier,
      boolean failOnException,
      final List<String> refreshedConfigs
  )
  {
    try {
      // configSupplier maps the job's key to the raw JSON text; any exception it throws is handled
      // by the catch below like a parse failure.
      final String contentStr = configSupplier.apply(job.key);
      // The TypeReference keeps the generic type, so the JSON is parsed as, for example, a List of
      // ImplyVersion rather than a list of plain maps.
      final T contents = objectMapper.readValue(contentStr, job.typeReference);
      // JSON that parses to null leaves the current value untouched. The comparison goes through
      // the getter, so with a field still null, the text "[]" parses to an empty list that equals
      // the getter's empty result, and the setter is not called, leaving the field null.
      if (contents != null && !contents.equals(job.getFn.get())) {
        log.debug("Refreshing RefreshableConstants from [%s] with: %s", job.key, contents);
        // The label has the form "[configName]->key", pairing the log name with the key it came
        // from.
        refreshedConfigs.add(String.format("[%s]->%s", job.configName, job.key));
        // The setter runs last, so a failure while reading or parsing never touches the stored
        // value.
        job.setFn.accept(contents);
      }
    }
    catch (Throwable e) {
      log.info("Exception while refreshing configuration key [%s]: %s", job.key, e.getMessage());
      if (failOnException) {
        // Runtime exceptions and Errors are rethrown unchanged; checked exceptions, such as
        // Jackson's parse exceptions, are wrapped in a RuntimeException on the next line.
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Reads the fields directly and returns true only when every listed collection is null or empty;
   * amiForRegion, the ingest instance types, projectPlans and the four maps are not consulted, so
   * an instance holding only those still reports empty.
   */
  public boolean isEmpty()
  {
    return CollectionUtils.isEmpty(supportedImplyVersions)
           && CollectionUtils.isEmpty(supportedMasterInstanceTypes)
           && CollectionUtils.isEmpty(supportedQueryInstanceTypes)
           && CollectionUtils.isEmpty(supportedDataInstanceTypes)
           && CollectionUtils.isEmpty(supportedDbInstanceTypes)
           && CollectionUtils.isEmpty(druidInstanceTypeConfigurations)
           && CollectionUtils.isEmpty(druidExtensions)
           && CollectionUtils.isEmpty(pivotConfigurations)
           && CollectionUtils.isEmpty(clusterHealthCheckExclusions)
           && CollectionUtils.isEmpty(featureFlags)
           && CollectionUtils.isEmpty(additionalFiles)
           && CollectionUtils.isEmpty(druidConfigurations)
           && CollectionUtils.isEmpty(coldTierClusterSizeDetails)
           && CollectionUtils.isEmpty(druidRoleMappings)
          && CollectionUtils.isEmpty(licenseEntitlements);

  }

  /**
   * Checks whether the constants needed to create a cluster have been loaded.
   *
   * @return true if imply versions, druid extensions, druid configurations and additional files are all present
   */
  public boolean isReadyToCreateCluster()
  {
    // Uses the getters, so a null field counts as empty; all four sources come from the base jobs
    // that getJobs adds on every platform.
    return (!getSupportedImplyVersions().isEmpty() && !getDruidExtensions().isEmpty()
        && !getDruidConfigurations().isEmpty() && !getAdditionalFiles().isEmpty());
  }

  /**
   * Immutable descriptor for one refreshable value; update reads its private fields directly, and
   * the shared type parameter T ensures the parsed value, the getter result and the setter
   * argument all have the same type without casts.
   */
  protected static class RefreshJob<T>
  {
    /**
     * Passed to configSupplier to fetch the raw text, and included in the debug, failure and
     * summary logs.
     */
    private final String key;
    private final TypeReference<T> typeReference;
    /**
     * Supplies the current value for the change check in update; in getJobs these are the public
     * getters, so null state is compared as an empty collection.
     */
    private final Supplier<T> getFn;
    /**
     * Receives the parsed value only after it has been found non-null and different from the
     * current value.
     */
    private final Consumer<T> setFn;
    /**
     * Used only to build the summary label in update.
     */
    private final String configName;

    /**
     * Arguments are stored without checks, so a null function or key would fail only when update
     * runs, where the catch block treats it like any other refresh failure.
     */
    public RefreshJob(
        String key,
        TypeReference<T> typeReference,
        Supplier<T> getFn,
        Consumer<T> setFn,
        String configName
    )
    {
      this.key = key;
      this.typeReference = typeReference;
      this.getFn = getFn;
      this.setFn = setFn;
      this.configName = configName;
    }
  }
}
