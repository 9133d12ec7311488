/*
 * Lists the supported regions, each with its JSON name, an optional S3 endpoint, the Cloud it
 * belongs to and an optional cloud region. JSON reads and writes each constant by the lowercase
 * name in its annotation, while findByNameIgnoreCase resolves the same names from plain strings.
 * Azure entries carry no endpoint, NONE carries no endpoint or cloud, and only the two "b" entries
 * set a cloud region of their own.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public enum Region
{
  /**
   * NONE has a null endpoint and a null cloud, so callers reading either must expect null for it.
   */
  @JsonProperty("none")
  NONE("none", null, null),

  @JsonProperty("us-east-1")
  US_EAST_1("us-east-1", "s3.amazonaws.com", Cloud.AWS),

  @JsonProperty("ap-northeast-1")
  AP_NORTHEAST_1("ap-northeast-1", "s3.ap-northeast-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("ap-northeast-2")
  AP_NORTHEAST_2("ap-northeast-2", "s3.ap-northeast-2.amazonaws.com", Cloud.AWS),

  @JsonProperty("eu-central-1")
  EU_CENTRAL_1("eu-central-1", "s3.eu-central-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("us-west-2")
  US_WEST_2("us-west-2", "s3.us-west-2.amazonaws.com", Cloud.AWS),

  @JsonProperty("eu-west-1")
  EU_WEST_1("eu-west-1", "s3.eu-west-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("ap-southeast-1")
  AP_SOUTHEAST_1("ap-southeast-1", "s3.ap-southeast-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("ap-southeast-2")
  AP_SOUTHEAST_2("ap-southeast-2", "s3.ap-southeast-2.amazonaws.com", Cloud.AWS),

  @JsonProperty("ap-southeast-7")
  AP_SOUTHEAST_7("ap-southeast-7", "s3.ap-southeast-7.amazonaws.com", Cloud.AWS),

  @JsonProperty("eu-west-2")
  EU_WEST_2("eu-west-2", "s3.eu-west-2.amazonaws.com", Cloud.AWS),

  @JsonProperty("ap-south-1")
  AP_SOUTH_1("ap-south-1", "s3.ap-south-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("us-west-1")
  US_WEST_1("us-west-1", "s3.us-west-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("us-east-2")
  US_EAST_2("us-east-2", "s3.us-east-2.amazonaws.com", Cloud.AWS),

  @JsonProperty("ca-central-1")
  CA_CENTRAL_1("ca-central-1", "s3.ca-central-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("af-south-1")
  AF_SOUTH_1("af-south-1", "s3.af-south-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("sa-east-1")
  SA_EAST_1("sa-east-1", "s3.sa-east-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("eu-central-2")
  EU_CENTRAL_2("eu-central-2", "s3.eu-central-2.amazonaws.com", Cloud.AWS),

  @JsonProperty("eu-north-1")
  EU_NORTH_1("eu-north-1", "s3.eu-north-1.amazonaws.com", Cloud.AWS),

  @JsonProperty("eu-west-3")
  EU_WEST_3("eu-west-3", "s3.eu-west-3.amazonaws.com", Cloud.AWS),

  @JsonProperty("me-central-1")
  ME_CENTRAL_1("me-central-1", "s3.me-central-1.amazonaws.com", Cloud.AWS),

  /**
   * This entry and US_WEST_2B share the endpoint of their base region and name it as their cloud
   * region, so getCloudRegion returns "us-east-1" here just as for US_EAST_1.
   */
  @JsonProperty("us-east-1b")
  US_EAST_1B("us-east-1b", "s3.amazonaws.com", Cloud.AWS, "us-east-1"),

  @JsonProperty("us-west-2b")
  US_WEST_2B("us-west-2b", "s3.us-west-2.amazonaws.com", Cloud.AWS, "us-west-2"),

  /**
   * The two-argument constructor leaves the S3 endpoint and cloud region null for these entries.
   */
  @JsonProperty("eastus")
  EASTUS("eastus", Cloud.AZURE),

  @JsonProperty("germanywestcentral")
  GERMANYWESTCENTRAL("germanywestcentral", Cloud.AZURE),

  @JsonProperty("westeurope")
  WESTEUROPE("westeurope", Cloud.AZURE),

  @JsonProperty("westus2")
  WESTUS2("westus2", Cloud.AZURE);

  private final String name;

  private final String s3Endpoint;

  private final Cloud cloud;

  private final String cloudRegion;

  /**
   * Delegates to the private all-args constructor with a null cloud region, which getCloudRegion
   * then replaces with the name.
   */
  Region(String name, String s3Endpoint, Cloud cloud)
  {
    this(name, s3Endpoint, cloud, null);
  }

  Region(String name, Cloud cloud)
  {
    this(name, null, cloud);
  }

  // falls back to the region's own name when no cloud region is set
  public String getCloudRegion()
  {
    return StringUtils.defaultIfBlank(cloudRegion, name);
  }

  /**
   * Compares the name field, not the constant name, so "US-EAST-1" finds US_EAST_1 but "US_EAST_1"
   * finds nothing; a null or unknown name returns null.
   */
  public static Region findByNameIgnoreCase(String name)
  {
    for (Region region : Region.values()) {
      if (region.name.equalsIgnoreCase(name)) {
        return region;
      }
    }

    return null;
  }
}
