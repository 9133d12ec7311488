/*
 * On-prem variant of Account whose JSON creator takes the account fields without a region and
 * always passes Region.NONE to the parent. The nested Builder constructs it, and cloner seeds a
 * new builder from an existing instance. toString prints every field but shows the Clarity
 * password and the license key as fixed asterisks. Null fields are left out of JSON output through
 * NON_NULL, and getInfoBuilder hands out OnPremInfo builders.
 */
package io.imply.cloud.onprem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Region;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAccount extends Account
{
  /**
   * No region parameter is accepted here; the parent always receives Region.NONE. The constructor
   * is protected, so code outside the package or subclasses goes through builder().
   */
  @JsonCreator
  protected OnPremAccount(
      @JsonProperty("accountId") String accountId,
      @JsonProperty("name") String name,
      @JsonProperty("version") Integer version,
      @JsonProperty("icuLimit") Integer icuLimit,
      @JsonProperty("clusterLimit") Integer clusterLimit,
      @JsonProperty("created") DateTime created,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("clarityUser") String clarityUser,
      @JsonProperty("clarityPassword") String clarityPassword,
      @JsonProperty("trial") Boolean trial,
      @JsonProperty("domain") String domain,
      @JsonProperty("featureFlags") List<String> featureFlags,
      @JsonProperty("groveServer") String groveServer,
      @JsonProperty("licenseKey") String licenseKey,
      @JsonProperty("licenseEntitlements") List<String> licenseEntitlements
  )
  {
    super(
        accountId,
        name,
        version,
        Region.NONE,
        icuLimit,
        clusterLimit,
        created,
        lastModified,
        clarityUser,
        clarityPassword,
        trial,
        domain,
        featureFlags,
        groveServer,
        licenseKey,
        licenseEntitlements
    );
  }

  /**
   * Returns an OnPremInfo builder, typed as the general Info.Builder.
   */
  public Info.Builder getInfoBuilder()
  {
    return OnPremInfo.builder();
  }

  @Override
  public String toString()
  {
    // clarityPassword and licenseKey are replaced by a fixed mask, so their real values never
    // appear in this string, whatever their length.
    return new ToStringBuilder(this)
        .append("accountId", getAccountId())
        .append("name", getName())
        .append("version", getVersion())
        .append("region", getRegion())
        .append("icuLimit", getIcuLimit())
        .append("clusterLimit", getClusterLimit())
        .append("created", getCreated())
        .append("lastModified", getLastModified())
        .append("clarityUser", getClarityUser())
        .append("clarityPassword", "*****************")
        .append("trial", isTrial())
        .append("domain", getDomain())
        .append("featureFlags", getFeatureFlags())
        .append("groveServer", getGroveServer())
        .append("licenseKey", "*****************")
        .append("licenseEntitlements", getLicenseEntitlements())
        .toString();
  }

  @Override
  public Builder<?, ?> cloner()
  {
    // Starts a fresh OnPremAccount builder seeded via withAccount, so build() on it produces an
    // OnPremAccount.
    return builder().withAccount(this);
  }

  public static Builder<?, ?> builder()
  {
    return new Builder<>();
  }

  /**
   * The self-referencing type parameters let the with-methods inherited from Account.Builder
   * return this concrete builder type. build reads the fields those methods set.
   */
  public static class Builder<B extends Builder<B, A>, A extends OnPremAccount> extends Account.Builder<B, A>
  {
    protected Builder()
    {
    }

    @Override
    public A build()
    {
      // No region is passed here; the constructor supplies Region.NONE regardless of builder
      // state.
      return (A) new OnPremAccount(
          accountId,
          name,
          version,
          icuLimit,
          clusterLimit,
          created,
          lastModified,
          clarityUser,
          clarityPassword,
          trial,
          domain,
          featureFlags,
          groveServer,
          licenseKey,
          licenseEntitlements
      );
    }
  }
}
