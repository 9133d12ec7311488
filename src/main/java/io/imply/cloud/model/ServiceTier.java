/*
 * Names a service tier by the text "Tier" followed by a number, used as a key suffix through its
 * getter. Tiers 1 to 3 are shared constants, and any other number gets a new instance that
 * Lombok's generated equality still matches to any other tier with the same suffix.
 */
package io.imply.cloud.model;

import com.google.common.base.Preconditions;

import io.imply.cloud.util.IAE;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ServiceTier
{
  public static final ServiceTier TIER_1 = new ServiceTier("Tier1");
  public static final ServiceTier TIER_2 = new ServiceTier("Tier2");
  public static final ServiceTier TIER_3 = new ServiceTier("Tier3");

  private final String customDruidPropertiesKeySuffix;

  public static ServiceTier fromInteger(int tier)
  {
    switch (tier) {
      case 1:
        return TIER_1;
      case 2:
        return TIER_2;
      case 3:
        return TIER_3;
      default:
        return new ServiceTier("Tier" + tier);
    }
  }

  public static ServiceTier fromSuffix(String suffix)
  {
    Preconditions.checkArgument(!StringUtils.isEmpty(suffix), "ServiceTier suffix cannot be null or empty");
    // Example: "Tier2" splits into "" and "2" and gives TIER_2; "Tier" alone yields fewer than two
    // parts and is rejected, and non-numeric text after "Tier" makes parseInt throw
    // NumberFormatException.
    String[] suffixParts = suffix.split("Tier");

    if (suffixParts.length < 2) {
      throw new IAE(String.format("ServiceTier suffix %s is invalid", suffix));
    }

    return fromInteger(Integer.parseInt(suffixParts[1]));
  }
}
