/*
 * Account model shared by JSON binding and a fluent builder. Jackson reads it through the
 * @JsonCreator constructor and writes it through the annotated getters, two of which derive values
 * (isTrial, getDomain) instead of returning the stored field. validate enforces required fields
 * and list rules, and the generic Builder copies, overlays, clears, defaults and masks fields,
 * with self-typed parameters so subclass builders chain the same methods. Builder steps run in the
 * order the caller invokes them, so clearing sentinels before applying defaults refills a cleared
 * limit with its default.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Preconditions;

import io.imply.cloud.Constants;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.StringUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;

/**
 * Null properties are left out of output, and a logical type name in the "type" property selects
 * the concrete class when reading polymorphic values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public class Account
{
  /**
   * Boxed types let every field be null, which withAccount treats as unset and skips.
   */
  protected final String accountId;
  protected final String name;
  protected final Integer version;
  protected final Region region;
  protected final Integer icuLimit;
  protected final Integer clusterLimit;
  protected final DateTime created;
  protected final DateTime lastModified;
  protected final String clarityUser;
  protected final String clarityPassword;
  protected final Boolean trial;
  protected final String domain;
  protected final List<String> featureFlags;
  protected final String groveServer;
  protected final String licenseKey;
  protected final List<String> licenseEntitlements;

  /**
   * Creates an account with all sixteen fields null; isTrial still reports true for it.
   */
  public Account()
  {
    this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    );
  }

  @JsonCreator
  public Account(
      @JsonProperty("accountId") String accountId,
      @JsonProperty("name") String name,
      @JsonProperty("version") Integer version,
      @JsonProperty("region") Region region,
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
    this.accountId = accountId;
    this.name = name;
    this.version = version;
    this.region = region;
    this.icuLimit = icuLimit;
    this.clusterLimit = clusterLimit;
    this.created = created;
    this.lastModified = lastModified;
    this.clarityUser = clarityUser;
    this.clarityPassword = clarityPassword;
    this.trial = trial;
    this.domain = domain;
    this.featureFlags = featureFlags;
    this.groveServer = groveServer;
    this.licenseKey = licenseKey;
    this.licenseEntitlements = licenseEntitlements;
  }

  /**
   * Identity key of the account, the same value getAccountId returns.
   */
  public String key()
  {
    return accountId;
  }

  @JsonProperty
  public String getAccountId()
  {
    return accountId;
  }

  @JsonProperty
  public String getName()
  {
    return name;
  }

  @JsonProperty
  public Integer getVersion()
  {
    return version;
  }

  @JsonProperty
  public Region getRegion()
  {
    return region;
  }

  @JsonProperty
  public Integer getIcuLimit()
  {
    return icuLimit;
  }

  @JsonProperty
  public Integer getClusterLimit()
  {
    return clusterLimit;
  }

  @JsonProperty
  public DateTime getCreated()
  {
    return created;
  }

  @JsonProperty
  public DateTime getLastModified()
  {
    return lastModified;
  }

  @JsonProperty
  public String getClarityUser()
  {
    return clarityUser;
  }

  @JsonProperty
  public String getClarityPassword()
  {
    return clarityPassword;
  }

  /**
   * Null counts as true: only an explicit false gives false, so an account with no trial value
   * reads as a trial.
   */
  @JsonProperty
  public boolean isTrial()
  {
    return BooleanUtils.isNotFalse(trial);
  }

  /**
   * With no stored domain, one is derived from the name through sanitizeDomainName, so output can
   * carry a domain even when none was given.
   */
  @JsonProperty
  public String getDomain()
  {
    return domain != null ? domain : StringUtils.sanitizeDomainName(name);
  }

  @JsonProperty
  public List<String> getFeatureFlags()
  {
    return featureFlags;
  }

  @JsonProperty
  public String getGroveServer()
  {
    return groveServer;
  }

  @JsonProperty
  public String getLicenseKey()
  {
    return licenseKey;
  }

  @JsonProperty
  public List<String> getLicenseEntitlements()
  {
    return licenseEntitlements;
  }

  /**
   * Always false in this class, which keeps the ICU limit check below in force.
   */
  public boolean isProcessorHoursEnabled()
  {
    return false;
  }

  // The limit is in ICU, the proposed value in milli-ICU.
  public boolean isValueExceedingIcuLimit(int proposedTotalMICU)
  {
    // A null limit means no cap. Example: icuLimit 4 gives 4000 milli-ICU, so a proposal of 4000
    // passes and 4001 exceeds.
    return !this.isProcessorHoursEnabled()
           && this.getIcuLimit() != null
           && proposedTotalMICU > this.getIcuLimit() * 1000;
  }

  /**
   * Each failed check throws IllegalArgumentException through Preconditions with the quoted
   * message, and the first failure stops the remaining checks.
   */
  public void validate(
      boolean skipAccountId,
      boolean allowDuplicateRole,
      List<Account> otherAccounts,
      RefreshableConstants refreshableConstants
  )
  {
    // skipAccountId lets an account without an id pass, while name must be non-empty and region
    // set in every case.
    if (!skipAccountId) {
      Preconditions.checkArgument(accountId != null, "[accountId] required");
    }
    Preconditions.checkArgument(name != null && !name.isEmpty(), "[name] cannot be empty");
    Preconditions.checkArgument(region != null, "[region] required");

    // Only an explicitly stored domain is matched against DOMAIN_PATTERN; the value getDomain
    // derives from the name is not checked here.
    Preconditions.checkArgument(
        domain == null || Constants.DOMAIN_PATTERN.matcher(domain).matches(),
        "[domain] must match regex: %s",
        Constants.DOMAIN_PATTERN.toString()
    );

    // Duplicates are found by size: ["a","a"] has size 2 but its HashSet has size 1, so it fails;
    // a null list passes.
    Preconditions.checkArgument(
        featureFlags == null || featureFlags.size() == (new HashSet<>(featureFlags).size()),
        "[featureFlags] cannot contain duplicate entries"
    );

    // A null or empty entitlement list skips the check; otherwise LicenseEntitlement decides
    // against refreshableConstants, and the message lists every allowed value.
    if (licenseEntitlements != null && !licenseEntitlements.isEmpty()) {
      Preconditions.checkArgument(
          !LicenseEntitlement.hasInvalidLicenseEntitlements(licenseEntitlements, refreshableConstants),
          "[licenseEntitlements] can only have values %s",
          LicenseEntitlement.getAllLicenseEntitlements(refreshableConstants)
      );
    }
  }

  /**
   * Returns a fresh Info builder with no account data applied.
   */
  public Info.Builder getInfoBuilder()
  {
    return Info.builder();
  }

  /**
   * Both secret fields print as a fixed run of asterisks even when null, so the output shows
   * neither their values nor whether they are set.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("name", name)
        .append("version", version)
        .append("region", region)
        .append("icuLimit", icuLimit)
        .append("clusterLimit", clusterLimit)
        .append("created", created)
        .append("lastModified", lastModified)
        .append("clarityUser", clarityUser)
        .append("clarityPassword", "*****************")
        .append("trial", trial)
        .append("domain", domain)
        .append("featureFlags", featureFlags)
        .append("groveServer", groveServer)
        .append("licenseKey", "*****************")
        .append("licenseEntitlements", licenseEntitlements)
        .toString();
  }

  /**
   * Starts a builder preloaded with this account's non-null fields through withAccount; lists are
   * shared by reference, not copied, and the raw Builder returns Account from build.
   */
  public Builder cloner()
  {
    return Account
        .builder()
        .withAccount(this);
  }

  public static Builder builder()
  {
    return new Builder<>();
  }

  /**
   * Subclass is the concrete builder type, so each withX call returns it and a chain keeps
   * subclass methods; TypeToBuild is what build returns.
   */
  @SuppressWarnings({"unused", "UnusedReturnValue", "FieldMayBeFinal", "unchecked"})
  public static class Builder<Subclass extends Builder, TypeToBuild extends Account>
  {
    protected String accountId;
    protected String name;
    protected Integer version;
    protected Region region;
    protected Integer icuLimit;
    protected Integer clusterLimit;
    protected DateTime created;
    protected DateTime lastModified;
    protected String clarityUser;
    protected String clarityPassword;
    protected Boolean trial;
    protected String domain;
    protected List<String> featureFlags;
    protected String groveServer;
    protected String licenseKey;
    protected List<String> licenseEntitlements;

    protected Builder()
    {
    }

    // Unchecked cast, correct only when Subclass is the runtime class of this builder.
    protected final Subclass getSubclass()
    {
      return (Subclass) this;
    }

    // Always constructs a plain Account and casts it to TypeToBuild, so a builder for another
    // result type needs its own build.
    public TypeToBuild build()
    {
      return (TypeToBuild) new Account(
          accountId,
          name,
          version,
          region,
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

    public Subclass withAccount(Account account)
    {
      return withAccount(account, false);
    }

    // Overlays each non-null field of the given account onto the builder and leaves the rest
    // untouched, so a partial account changes only what it sets. A null account changes nothing,
    // and lists are taken by reference.
    public Subclass withAccount(Account account, boolean merge)
    {
      if (account == null) {
        return getSubclass();
      }
      if (account.accountId != null) {
        this.accountId = account.accountId;
      }
      if (account.name != null) {
        this.name = account.name;
      }
      if (account.version != null) {
        this.version = account.version;
      }
      if (account.region != null) {
        this.region = account.region;
      }
      if (account.icuLimit != null) {
        this.icuLimit = account.icuLimit;
      }
      if (account.clusterLimit != null) {
        this.clusterLimit = account.clusterLimit;
      }
      if (account.created != null) {
        this.created = account.created;
      }
      if (account.lastModified != null) {
        this.lastModified = account.lastModified;
      }
      if (account.clarityUser != null) {
        this.clarityUser = account.clarityUser;
      }
      if (account.clarityPassword != null) {
        this.clarityPassword = account.clarityPassword;
      }
      if (account.trial != null) {
        this.trial = account.trial;
      }
      if (account.domain != null) {
        this.domain = account.domain;
      }
      if (account.featureFlags != null) {
        this.featureFlags = account.featureFlags;
      }
      if (account.groveServer != null) {
        this.groveServer = account.groveServer;
      }
      if (account.licenseKey != null) {
        this.licenseKey = account.licenseKey;
      }
      if (account.licenseEntitlements != null) {
        this.licenseEntitlements = account.licenseEntitlements;
      }
      return getSubclass();
    }

    // Turns clear sentinels into null: an empty string for name, clarity user and password,
    // domain, grove server and license key, and CLEAR_FIELD_INT for the two limits. Because
    // withAccount skips nulls, a sentinel carries an explicit clear through an overlay and this
    // step applies it; accountId, version, region, trial and the two lists have no sentinel.
    public Subclass removeClearedFields()
    {
      if ("".equals(name)) {
        name = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(icuLimit)) {
        icuLimit = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(clusterLimit)) {
        clusterLimit = null;
      }
      if ("".equals(clarityUser)) {
        clarityUser = null;
      }
      if ("".equals(clarityPassword)) {
        clarityPassword = null;
      }
      if ("".equals(domain)) {
          domain = null;
      }
      if ("".equals(groveServer)) {
          groveServer = null;
      }
      if ("".equals(licenseKey)) {
        licenseKey = null;
      }

      return getSubclass();
    }

    public Subclass withAccountId(String accountId)
    {
      this.accountId = accountId;
      return getSubclass();
    }

    public Subclass withName(String name)
    {
      this.name = name;
      return getSubclass();
    }

    public Subclass withVersion(Integer version)
    {
      this.version = version;
      return getSubclass();
    }

    public Subclass withRegion(Region region)
    {
      this.region = region;
      return getSubclass();
    }

    public Subclass withIcuLimit(Integer icuLimit)
    {
      this.icuLimit = icuLimit;
      return getSubclass();
    }

    public Subclass withClusterLimit(Integer clusterLimit)
    {
      this.clusterLimit = clusterLimit;
      return getSubclass();
    }

    public Subclass withCreated(DateTime created)
    {
      this.created = created;
      return getSubclass();
    }

    public Subclass withLastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return getSubclass();
    }

    public Subclass withClarityUser(String clarityUser)
    {
      this.clarityUser = clarityUser;
      return getSubclass();
    }

    public Subclass withClarityPassword(String clarityPassword)
    {
      this.clarityPassword = clarityPassword;
      return getSubclass();
    }

    public Subclass withTrial(Boolean trial)
    {
      this.trial = trial;
      return getSubclass();
    }

    public Subclass withDomain(String domain)
    {
      this.domain = domain;
      return getSubclass();
    }

    public Subclass withFeatureFlags(List<String> featureFlags)
    {
      this.featureFlags = featureFlags;
      return getSubclass();
    }

    public Subclass withGroveServer(String groveServer)
    {
      this.groveServer = groveServer;
      return getSubclass();
    }

    public Subclass withLicenseKey(String licenseKey)
    {
      this.licenseKey = licenseKey;
      return getSubclass();
    }

    public Subclass withLicenseEntitlements(List<String> licenseEntitlements)
    {
      this.licenseEntitlements = licenseEntitlements;
      return getSubclass();
    }

    // Drops both timestamps, so build yields an account without creation or modification time.
    public Subclass withoutNonUpdatableFields()
    {
      this.created = null;
      this.lastModified = null;
      return getSubclass();
    }

    // Fills only null fields: icuLimit 1000, clusterLimit 20, trial true and the default feature
    // flags. Run after removeClearedFields, a limit cleared with CLEAR_FIELD_INT becomes null here
    // and takes its default again.
    public Subclass withDefaultsForUnset()
    {
      if (this.icuLimit == null) {
        this.icuLimit = 1000;
      }

      if (this.clusterLimit == null) {
        this.clusterLimit = 20;
      }

      if (this.trial == null) {
        this.trial = true;
      }

      if (this.featureFlags == null) {
        this.featureFlags = Constants.DEFAULT_ACCOUNT_FEATURE_FLAGS;
      }

      return getSubclass();
    }

    // Replaces a set password or license key with the literal {secret}; null stays null, so the
    // output still shows which secrets exist.
    public Subclass withSensitiveFieldsMasked()
    {
      if (clarityPassword != null) {
        clarityPassword = "{secret}";
      }
      if (licenseKey != null) {
        licenseKey = "{secret}";
      }
      return getSubclass();
    }

    // Reverses the masking by turning a {secret} placeholder into null. A masked account sent back
    // then carries no placeholder, and a following withAccount overlay, which skips nulls, keeps
    // the real stored secret.
    public Subclass withSensitiveFieldPlaceholdersRemoved()
    {
      if ("{secret}".equals(clarityPassword)) {
        clarityPassword = null;
      }
      if ("{secret}".equals(licenseKey)) {
        licenseKey = null;
      }
      return getSubclass();
    }
  }
}
