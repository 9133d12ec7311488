/*
 * Identifies a node kind as a service type plus a tier number, where only DATA uses tiers and 0
 * means untiered. JSON is read through fromString and written through camelCasedName, so names
 * such as "dataTier2" and "coldTierData" round-trip. Equality covers both fields, so a parsed
 * value equals the matching constant.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor
@Getter
@EqualsAndHashCode
public class ImplyNodeType
{
  @JsonProperty
  private ImplyNodeServiceType nodeServiceType;
  @JsonProperty
  private int tierNumber;

  public static final ImplyNodeType MASTER = new ImplyNodeType(ImplyNodeServiceType.MASTER);

  public static final ImplyNodeType COLD_TIER_DATA = new ImplyNodeType(ImplyNodeServiceType.COLD_TIER_DATA);
  public static final ImplyNodeType COLD_TIER_QUERY = new ImplyNodeType(ImplyNodeServiceType.COLD_TIER_QUERY);
  public static final ImplyNodeType QUERY = new ImplyNodeType(ImplyNodeServiceType.QUERY);
  public static final ImplyNodeType INGEST = new ImplyNodeType(ImplyNodeServiceType.INGEST);
  public static final ImplyNodeType UNKNOWN = new ImplyNodeType(ImplyNodeServiceType.UNKNOWN);

  /**
   * DATA with tier 0 is the untiered data node; tiers 1 to 3 are the numbered data tiers.
   */
  public static final ImplyNodeType DATA = new ImplyNodeType(ImplyNodeServiceType.DATA, 0);
  public static final ImplyNodeType DATA_TIER_1 = new ImplyNodeType(ImplyNodeServiceType.DATA, 1);
  public static final ImplyNodeType DATA_TIER_2 = new ImplyNodeType(ImplyNodeServiceType.DATA, 2);
  public static final ImplyNodeType DATA_TIER_3 = new ImplyNodeType(ImplyNodeServiceType.DATA, 3);
  public static final ImplyNodeType PEON = new ImplyNodeType(ImplyNodeServiceType.PEON);

  /**
   * Plain DATA is absent here; only the three numbered tiers can be chosen alongside MASTER and
   * QUERY.
   */
  public static final List<ImplyNodeType> USER_SELECTABLE_NODE_TYPES = ImmutableList.of(
      ImplyNodeType.MASTER,
      ImplyNodeType.DATA_TIER_1,
      ImplyNodeType.DATA_TIER_2,
      ImplyNodeType.DATA_TIER_3,
      ImplyNodeType.QUERY
  );

  public ImplyNodeType(ImplyNodeServiceType nodeServiceType)
  {
    this.nodeServiceType = nodeServiceType;
    this.tierNumber = 0;
  }

  public enum ImplyNodeServiceType
  {
    MASTER,
    COLD_TIER_DATA,
    DATA,
    COLD_TIER_QUERY,
    QUERY,
    INGEST,
    PEON,
    UNKNOWN;

    /**
     * Only DATA is tiered; COLD_TIER_DATA is not, so fromServiceTypeAndTier leaves it at tier 0.
     */
    public boolean isTiered()
    {
      return this == DATA;
    }
  }

  /**
   * Parses a name such as "dataTier2"; digits after the service type name give the tier number.
   * Returns null when no service type matches.
   */
  @JsonCreator
  public static ImplyNodeType fromString(String key)
  {
    // Tries the service types in declaration order and returns the first whose lowercase name,
    // with underscores removed, is a prefix of the key. A null key throws NullPointerException at
    // key.toLowerCase().
    for (ImplyNodeServiceType nodeServiceType : ImplyNodeServiceType.values()) {
      final String type = nodeServiceType.name().replaceAll("_", "").toLowerCase();
      if (key.toLowerCase().startsWith(type)) {
        if (!type.equalsIgnoreCase(key)) {
          // Keeps only the digits of the key, so "dataTier2" gives 2. A key with a matching prefix
          // but no digits, such as "dataX", makes parseInt throw NumberFormatException.
          final Integer tierNumber = Integer.parseInt(key.replaceAll("[^0-9]+", ""));
          return new ImplyNodeType(nodeServiceType, tierNumber);
        } else {
          // An exact match in any case, such as "DATA" or "coldtierdata", gives tier 0.
          return new ImplyNodeType(nodeServiceType);
        }
      }
    }
    return null;
  }

  public static ImplyNodeType fromServiceTypeAndTier(String key, Integer tierNumber)
  {
    ImplyNodeType implyNodeType = ImplyNodeType.fromString(key);
    // The explicit tier is only filled in when the key names a tiered type without a tier. For
    // example, ("data", 3) gives DATA tier 3, ("dataTier2", 3) keeps tier 2, and ("query", 3)
    // stays at tier 0.
    if (implyNodeType != null && implyNodeType.getNodeServiceType().isTiered() && implyNodeType.getTierNumber() == 0) {
      return new ImplyNodeType(implyNodeType.getNodeServiceType(), tierNumber != null ? tierNumber : 0);
    } else {
      return implyNodeType;
    }
  }

  @JsonValue
  public String camelCasedName()
  {
    switch (nodeServiceType) {
      case DATA:
        // DATA tier 2 becomes "dataTier2" and tier 0 becomes "data", which are the forms
        // fromString reads back.
        return tierNumber > 0 ? String.format("dataTier%d", tierNumber) : nodeServiceType.name().toLowerCase();
      case COLD_TIER_DATA:
        return "coldTierData";
      case COLD_TIER_QUERY:
        return "coldTierQuery";
      default:
        return nodeServiceType.name().toLowerCase();
    }
  }

  public String capitalCasedName()
  {
    switch (nodeServiceType) {
      case DATA:
        // DATA tier 2 gives "DATA_TIER_2", matching the constant's field name.
        return tierNumber > 0 ? String.format("DATA_TIER_%d", tierNumber) : nodeServiceType.name();
      default:
        return nodeServiceType.name();
    }
  }

  /**
   * Unlike camelCasedName, this ignores the tier, so every DATA tier maps to "data", and the
   * cold-tier types come out fully lowercase.
   */
  public String getServiceType()
  {
    switch (nodeServiceType) {
      case DATA:
        return "data";
      case COLD_TIER_DATA:
        return "coldtierdata";
      case COLD_TIER_QUERY:
        return "coldtierquery";
      case MASTER:
        return "master";
      case QUERY:
        return "query";
      case INGEST:
        return "ingest";
      case PEON:
        return "peon";
      default:
        return "unknown";
    }
  }

  public boolean isDataType()
  {
    return nodeServiceType == ImplyNodeServiceType.DATA || nodeServiceType == ImplyNodeServiceType.COLD_TIER_DATA;
  }

  public static ImplyNodeType dataFromTierInteger(int tierNumber)
  {
    if (tierNumber <= 0) {
      // Zero and negative tiers are rejected, so this method never produces the untiered DATA
      // constant.
      throw new IAE("[%d] is not a valid tier for DATA ImplyNodeType", tierNumber);
    } else {
      return new ImplyNodeType(ImplyNodeServiceType.DATA, tierNumber);
    }
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("serviceType", nodeServiceType.name())
        .append("tierNumber", tierNumber)
        .toString();
  }
}
