/*
 * Models one instance type as an immutable value that Jackson reads from and writes to JSON:
 * identifying strings, CPU, memory and disk sizes, storage counts, four boolean flags, a region
 * list, architecture, pod resources, an eolAt string and zkHeap. Every object is made by the
 * annotated constructor, either directly by Jackson or through the nested Builder, whose build()
 * passes its collected values to that constructor. The constructor turns each null Boolean into
 * false, so after construction the flags hold only true or false. Annotated getters, some of them
 * private, decide which properties are written and under which keys. equals and hashCode compare
 * and hash the same full set of fields.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Null fields are left out of the JSON. The four boolean flags are primitives, so they are always
 * written, as false when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstanceType
{
  /**
   * Stored as given, with no check. Null is allowed here and in every other reference field, and
   * the NON_NULL setting then leaves such a property out of the written JSON.
   */
  private final String type;
  private final String instanceType;
  private final String description;
  private final Integer vCpu;
  private final Integer memoryInGb;
  private final Integer diskInGb;
  private final Integer defaultMaxSize;
  /**
   * A null can never reach this field, because the constructor resolves the Boolean parameter
   * first. The field is true only when the input was Boolean.TRUE.
   */
  private final boolean preferredDefault;
  private final boolean fallbackDefault;
  private final boolean internalImplyInstanceDefault;
  private final Integer mICU;
  private final Integer maxConnectionsDefault;
  private final Integer workerCapacity;
  private final Integer ebsAllocationInGb;
  /**
   * May be null or empty. An empty list and a null list are not equal under equals, so input with
   * [] and input without the key produce unequal instances.
   */
  private final List<Region> regionBlacklist;
  private final Integer numLocalSSD;
  private final Integer baseEBSVolumeSizeInGB;
  private final Architecture architecture;
  private final PodResources podResources;
  /**
   * Held as raw text and never parsed, so equals compares the exact characters. Two spellings of
   * the same moment make unequal instances.
   */
  private final String eolAt;
  private final boolean requiresLaunchTemplate;
  private final Integer zkHeap;

  /**
   * Jackson builds instances through this constructor, and the JSON key "default" fills
   * fallbackDefault. Parameter order differs from field order (ebsAllocationInGb comes before
   * mICU), and both are Integer, so a swapped call still compiles.
   */
  @JsonCreator
  public InstanceType(
      @JsonProperty("type") String type,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("description") String description,
      @JsonProperty("vCpu") Integer vCpu,
      @JsonProperty("memoryInGb") Integer memoryInGb,
      @JsonProperty("diskInGb") Integer diskInGb,
      @JsonProperty("defaultMaxSize") Integer defaultMaxSize,
      @JsonProperty("preferredDefault") Boolean preferredDefault,
      @JsonProperty("default") Boolean fallbackDefault,
      @JsonProperty("internalImplyInstanceDefault") Boolean internalImplyInstanceDefault,
      @JsonProperty("ebsAllocationInGb") Integer ebsAllocationInGb,
      @JsonProperty("mICU") Integer mICU,
      @JsonProperty("maxConnectionsDefault") Integer maxConnectionsDefault,
      @JsonProperty("workerCapacity") Integer workerCapacity,
      @JsonProperty("regionBlacklist") List<Region> regionBlacklist,
      @JsonProperty("numLocalSSD") Integer numLocalSSD,
      @JsonProperty("baseEBSVolumeSizeInGB") Integer baseEBSVolumeSizeInGB,
      @JsonProperty("architecture") Architecture architecture,
      @JsonProperty("podResources") PodResources podResources,
      @JsonProperty("eolAt") String eolAt,
      @JsonProperty("requiresLaunchTemplate") Boolean requiresLaunchTemplate,
      @JsonProperty("zkHeap") Integer zkHeap
  )
  {
    // Every value is stored without validation, so null, zero or negative numbers from JSON or the
    // builder pass through unchanged.
    this.type = type;
    this.instanceType = instanceType;
    this.description = description;
    this.vCpu = vCpu;
    this.memoryInGb = memoryInGb;
    this.diskInGb = diskInGb;
    this.defaultMaxSize = defaultMaxSize;
    // A missing or null flag becomes false, so reading an object and writing it back turns an
    // absent flag into an explicit false.
    this.preferredDefault = BooleanUtils.isTrue(preferredDefault);
    this.fallbackDefault = BooleanUtils.isTrue(fallbackDefault);
    this.internalImplyInstanceDefault = BooleanUtils.isTrue(internalImplyInstanceDefault);
    this.ebsAllocationInGb = ebsAllocationInGb;
    this.mICU = mICU;
    this.maxConnectionsDefault = maxConnectionsDefault;
    this.workerCapacity = workerCapacity;
    // The list is kept as passed in, not copied, so later changes to it by the caller show up in
    // equals and hashCode.
    this.regionBlacklist = regionBlacklist;
    this.numLocalSSD = numLocalSSD;
    this.baseEBSVolumeSizeInGB = baseEBSVolumeSizeInGB;
    this.architecture = architecture;
    this.podResources = podResources;
    this.eolAt = eolAt;
    // Same null-to-false rule as the three flags above. Through build() this value always arrives
    // non-null, so the rule only matters for JSON input.
    this.requiresLaunchTemplate = BooleanUtils.isTrue(requiresLaunchTemplate);
    this.zkHeap = zkHeap;
  }

  /**
   * This getter is private, but the annotation still makes Jackson write it out, so it is
   * serialized without being part of the Java API. The same holds for description and
   * defaultMaxSize.
   */
  @JsonProperty
  private String getType()
  {
    return type;
  }

  /**
   * Of all the fields, only this value decides isNotNull. A JSON object without this key yields an
   * instance whose isNotNull returns false.
   */
  @JsonProperty
  public String getInstanceType()
  {
    return instanceType;
  }

  @JsonProperty
  private String getDescription()
  {
    return description;
  }

  /**
   * The lower-case v after "get" keeps the derived JSON name as "vCpu", matching the key the
   * constructor reads.
   */
  @JsonProperty
  public Integer getvCpu()
  {
    return vCpu;
  }

  @JsonProperty
  public Integer getMemoryInGb()
  {
    return memoryInGb;
  }

  @JsonProperty
  public Integer getDiskInGb()
  {
    return diskInGb;
  }

  @JsonProperty
  private Integer getDefaultMaxSize()
  {
    return defaultMaxSize;
  }

  @JsonProperty("preferredDefault")
  public boolean isPreferredDefault()
  {
    return preferredDefault;
  }

  /**
   * The JSON key differs from the field and method name. Without this explicit name Jackson would
   * write fallbackDefault, which the constructor does not read, so a true flag would come back
   * false after a write and read round trip.
   */
  @JsonProperty("default")
  public boolean isFallbackDefault()
  {
    return fallbackDefault;
  }

  @JsonProperty
  public boolean isImplyInternalInstanceDefault()
  {
    return internalImplyInstanceDefault;
  }

  public Integer getEbsAllocationInGb()
  {
    return ebsAllocationInGb;
  }

  /**
   * The name is given explicitly because the one Jackson derives from getMICU would be "micu" and
   * would miss the "mICU" key the constructor reads.
   */
  @JsonProperty("mICU")
  public Integer getMICU()
  {
    return mICU;
  }

  @JsonProperty("maxConnectionsDefault")
  public Integer getMaxConnectionsDefault()
  {
    return maxConnectionsDefault;
  }

  @JsonProperty
  public Integer getWorkerCapacity()
  {
    return workerCapacity;
  }

  public List<Region> getRegionBlacklist()
  {
    // Returns the stored list itself, not a copy. A change made through the returned list alters
    // this instance and the results of its equals and hashCode.
    return regionBlacklist;
  }

  public Integer getNumLocalSSD()
  {
    return numLocalSSD;
  }

  @JsonProperty
  public Integer getBaseEBSVolumeSizeInGB()
  {
    return baseEBSVolumeSizeInGB;
  }

  @JsonProperty
  public Architecture getArchitecture()
  {
    return architecture;
  }

  @JsonProperty
  public PodResources getPodResources()
  {
    return podResources;
  }

  @JsonProperty("eolAt")
  public String getEolAt()
  {
    return eolAt;
  }

  @JsonProperty("requiresLaunchTemplate")
  public boolean isRequiresLaunchTemplate()
  {
    return requiresLaunchTemplate;
  }

  @JsonProperty
  public Integer getZkHeap()
  {
    return zkHeap;
  }

  /**
   * Only instanceType is checked, so every other field may still be null when this returns true.
   */
  public boolean isNotNull()
  {
    return instanceType != null;
  }

  @Override
  public String toString()
  {
    // Builds the text through the project's ToStringBuilder, starting from this object. The exact
    // layout of the output is decided by that class.
    return new ToStringBuilder(this)
        .append("type", type)
        .append("instanceType", instanceType)
        .append("description", description)
        .append("vCpu", vCpu)
        .append("memoryInGb", memoryInGb)
        .append("diskInGb", diskInGb)
        .append("defaultMaxSize", defaultMaxSize)
        .append("preferredDefault", preferredDefault)
        .append("fallbackDefault", fallbackDefault)
        .append("internalImplyInstanceDefault", internalImplyInstanceDefault)
        .append("mICU", mICU)
        .append("maxConnectionsDefault", maxConnectionsDefault)
        .append("workerCapacity", workerCapacity)
        .append("ebsAllocationInGb", ebsAllocationInGb)
        .append("regionBlacklist", regionBlacklist)
        .append("baseEBSVolumeSizeInGB", baseEBSVolumeSizeInGB)
        .append("architecture", architecture)
        .append("podResources", podResources)
        .append("eolAt", eolAt)
        .append("requiresLaunchTemplate", requiresLaunchTemplate)
        .append("zkHeap", zkHeap)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    // The same reference is equal without comparing any of the twenty-two fields.
    if (this == o) {
      return true;
    }
    // Classes must match exactly, so an instance of a subclass is never equal to an InstanceType.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InstanceType that = (InstanceType) o;
    // The primitive flags are compared first with ==, and each reference field goes through
    // Objects.equals, where two nulls count as equal. For example, two instances with null vCpu
    // match on that field. regionBlacklist uses List.equals, which needs the same elements in the
    // same order, so [A, B] and [B, A] are unequal. requiresLaunchTemplate is boxed by
    // Objects.equals but gives the same result as ==.
    return preferredDefault == that.preferredDefault && fallbackDefault == that.fallbackDefault &&
           internalImplyInstanceDefault == that.internalImplyInstanceDefault &&
           Objects.equals(type, that.type) &&
           Objects.equals(instanceType, that.instanceType) &&
           Objects.equals(description, that.description) &&
           Objects.equals(vCpu, that.vCpu) &&
           Objects.equals(memoryInGb, that.memoryInGb) &&
           Objects.equals(diskInGb, that.diskInGb) &&
           Objects.equals(defaultMaxSize, that.defaultMaxSize) &&
           Objects.equals(mICU, that.mICU) &&
           Objects.equals(maxConnectionsDefault, that.maxConnectionsDefault) &&
           Objects.equals(workerCapacity, that.workerCapacity) &&
           Objects.equals(ebsAllocationInGb, that.ebsAllocationInGb) &&
           Objects.equals(regionBlacklist, that.regionBlacklist) &&
           Objects.equals(numLocalSSD, that.numLocalSSD) &&
           Objects.equals(baseEBSVolumeSizeInGB, that.baseEBSVolumeSizeInGB) &&
           Objects.equals(architecture, that.architecture) &&
           Objects.equals(podResources, that.podResources) &&
           Objects.equals(eolAt, that.eolAt) &&
           Objects.equals(requiresLaunchTemplate, that.requiresLaunchTemplate) &&
           Objects.equals(zkHeap, that.zkHeap);
  }

  /**
   * This hashes the same fields that equals compares. Change both together, or equal objects may
   * hash differently.
   */
  @Override
  public int hashCode()
  {
    // Objects.hash copies the fields into an array and folds them as 31 * h plus each element's
    // hash, with null counted as 0 and the booleans boxed to Boolean. The order of the fields
    // changes the result, so equal objects only hash alike because both always pass the same
    // order.
    return Objects.hash(
        type,
        instanceType,
        description,
        vCpu,
        memoryInGb,
        diskInGb,
        defaultMaxSize,
        preferredDefault,
        fallbackDefault,
        internalImplyInstanceDefault,
        mICU,
        maxConnectionsDefault,
        workerCapacity,
        ebsAllocationInGb,
        regionBlacklist,
        numLocalSSD,
        baseEBSVolumeSizeInGB,
        architecture,
        podResources,
        eolAt,
        requiresLaunchTemplate,
        zkHeap
    );
  }

  /**
   * Each call returns a new, empty Builder, so two callers of this method never share builder
   * state.
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Unset Integer and String fields stay null and unset flags stay false. build() hands everything
   * to the JSON constructor, where the flags arrive boxed and non-null.
   */
  public static class Builder
  {
    private String type;
    private String instanceType;
    private String description;
    private Integer vCpu;
    private Integer memoryInGb;
    private Integer diskInGb;
    private Integer defaultMaxSize;
    /**
     * Primitive, so an unset flag is false rather than null, which matches what the constructor
     * makes of a missing JSON key.
     */
    private boolean preferredDefault;
    private boolean fallbackDefault;
    private boolean internalImplyInstanceDefault;
    private Integer mICU;
    private Integer maxConnectionsDefault;
    private Integer workerCapacity;
    private Integer ebsAllocationInGb;
    private List<Region> regionBlacklist;
    private Integer numLocalSSD;
    private Integer baseEBSVolumeSizeInGB;
    private Architecture architecture;
    private PodResources podResources;
    private String eolAt;
    private boolean requiresLaunchTemplate;
    private Integer zkHeap;

    /**
     * This constructor is package-private, so outside code starts from InstanceType.builder().
     */
    Builder()
    {
    }

    /**
     * Each setter stores its argument and returns this so calls can be chained. A second call to
     * the same setter overwrites the first, and no setter rejects null, zero or negative values.
     */
    public Builder type(final String type)
    {
      this.type = type;
      return this;
    }

    public Builder instanceType(final String instanceType)
    {
      this.instanceType = instanceType;
      return this;
    }

    public Builder description(final String description)
    {
      this.description = description;
      return this;
    }

    public Builder vCpu(final Integer vCpu)
    {
      this.vCpu = vCpu;
      return this;
    }

    public Builder memoryInGb(final Integer memoryInGb)
    {
      this.memoryInGb = memoryInGb;
      return this;
    }

    public Builder diskInGb(final Integer diskInGb)
    {
      this.diskInGb = diskInGb;
      return this;
    }

    public Builder defaultMaxSize(final Integer defaultMaxSize)
    {
      this.defaultMaxSize = defaultMaxSize;
      return this;
    }

    public Builder preferredDefault(final boolean preferredDefault)
    {
      this.preferredDefault = preferredDefault;
      return this;
    }

    public Builder fallbackDefault(final boolean fallbackDefault)
    {
      this.fallbackDefault = fallbackDefault;
      return this;
    }

    public Builder internalImplyInstanceDefault(final boolean internalImplyInstanceDefault)
    {
      this.internalImplyInstanceDefault = internalImplyInstanceDefault;
      return this;
    }

    public Builder mICU(final Integer mICU)
    {
      this.mICU = mICU;
      return this;
    }

    public Builder maxConnectionsDefault(final Integer maxConnectionsDefault)
    {
      this.maxConnectionsDefault = maxConnectionsDefault;
      return this;
    }

    public Builder workerCapacity(final Integer workerCapacity)
    {
      this.workerCapacity = workerCapacity;
      return this;
    }

    public Builder ebsAllocationInGb(final Integer ebsAllocationInGb)
    {
      this.ebsAllocationInGb = ebsAllocationInGb;
      return this;
    }

    /**
     * This list reference passes through build() into the instance unchanged. Every instance built
     * from this builder therefore shares the list, and later changes to it show up in all of them.
     */
    public Builder regionBlacklist(final List<Region> regionBlacklist)
    {
      this.regionBlacklist = regionBlacklist;
      return this;
    }

    public Builder numLocalSSD(final Integer numLocalSSD)
    {
      this.numLocalSSD = numLocalSSD;
      return this;
    }

    public Builder baseEBSVolumeSizeInGB(final Integer baseEBSVolumeSizeInGB)
    {
      this.baseEBSVolumeSizeInGB = baseEBSVolumeSizeInGB;
      return this;
    }

    public Builder architecture(final Architecture architecture)
    {
      this.architecture = architecture;
      return this;
    }

    public Builder podResources(final PodResources podResources)
    {
      this.podResources = podResources;
      return this;
    }

    public Builder eolAt(final String eolAt)
    {
      this.eolAt = eolAt;
      return this;
    }

    public Builder requiresLaunchTemplate(final boolean requiresLaunchTemplate)
    {
      this.requiresLaunchTemplate = requiresLaunchTemplate;
      return this;
    }

    public Builder zkHeap(final Integer zkHeap)
    {
      this.zkHeap = zkHeap;
      return this;
    }

    /**
     * build() can be called more than once. Each call creates a new InstanceType from the
     * builder's current values and leaves the builder as it was for further changes.
     */
    public InstanceType build()
    {
      // Arguments follow the constructor's order, not the field order above. Check the
      // ebsAllocationInGb and mICU positions when adding a field.
      return new InstanceType(type,
                              instanceType,
                              description,
                              vCpu,
                              memoryInGb,
                              diskInGb,
                              defaultMaxSize,
                              preferredDefault,
                              fallbackDefault,
                              internalImplyInstanceDefault,
                              ebsAllocationInGb,
                              mICU,
                              maxConnectionsDefault,
                              workerCapacity,
                              regionBlacklist,
                              numLocalSSD,
                              baseEBSVolumeSizeInGB,
                              architecture,
                              podResources,
                              eolAt,
                              requiresLaunchTemplate,
                              zkHeap
      );
    }

    @Override
    public String toString()
    {
      // Plain string concatenation, so null fields print as the word null, and the list and nested
      // objects print through their own toString.
      return "InstanceType.Builder(type=" + type + ", instanceType=" + instanceType + ", description="
             + description + ", vCpu=" + vCpu + ", memoryInGb=" + memoryInGb + ", diskInGb=" + diskInGb
             + ", defaultMaxSize=" + defaultMaxSize + ", preferredDefault=" + preferredDefault
             + ", fallbackDefault=" + fallbackDefault + ", internalImplyInstanceDefault="
             + internalImplyInstanceDefault + ", mICU=" + mICU + ", maxConnectionsDefault="
             + maxConnectionsDefault + ", workerCapacity=" + workerCapacity + ", ebsAllocationInGb="
             + ebsAllocationInGb + ", regionBlacklist=" + regionBlacklist + ", numLocalSSD=" + numLocalSSD
             + ", baseEBSVolumeSizeInGB=" + baseEBSVolumeSizeInGB + ", architecture=" + architecture
             + ", podResources=" + podResources + ", eolAt=" + eolAt + ", requiresLaunchTemplate="
             + requiresLaunchTemplate + ", zkHeap=" + zkHeap + ")";
    }
  }
}
