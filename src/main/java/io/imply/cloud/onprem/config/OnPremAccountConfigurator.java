/*
 * On start, looks up the account with id "onprem" and either creates it or patches it to match the
 * configuration. A missing account is built with the configured grove server and the
 * customizeSecurityPolicy flag, then stored with its state info. An existing account is cloned,
 * and only the fields that differ are overwritten: the grove server and the flag. It is written
 * back in a single update, and only when at least one of them changed.
 */
package io.imply.cloud.onprem.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycleLast;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Region;
import io.imply.cloud.model.State;
import io.imply.cloud.onprem.model.OnPremAccount;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.util.Logger;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Creates the default on-prem account on manager start, or brings the existing one's grove server and
 * feature flags in line with the configuration.
 */
@ManageLifecycleLast
public class OnPremAccountConfigurator
{
  private static final Logger log = new Logger(OnPremAccountConfigurator.class);

  private final AccountDataManager accountDataManager;
  private final OnPremManagerConfig onPremManagerConfig;

  @Inject
  public OnPremAccountConfigurator(
      AccountDataManager accountDataManager,
      OnPremManagerConfig onPremManagerConfig
  )
  {
    this.accountDataManager = accountDataManager;
    this.onPremManagerConfig = onPremManagerConfig;
  }

  @LifecycleStart
  public void start()
  {
    // A null result is the only case that creates an account; every other path works from the
    // stored record.
    Account existingAccount = accountDataManager.getOrNull("onprem");
    if (existingAccount == null) {
      log.info("Creating default on-prem account [%s]", "onprem");
      OnPremAccount account = OnPremAccount.builder()
                                           .withAccountId("onprem")
                                           .withName("Imply OnPrem")
                                           .withRegion(Region.NONE)
                                           .withTrial(false)
                                           .withFeatureFlags(ImmutableList.of(
                                               "customizeSecurityPolicy"))
                                           .withGroveServer(onPremManagerConfig.getGroveServer())
                                           .build();
      // State and desired state are both ACCOUNT_CREATED, so the new account is stored with the
      // two already equal.
      Info info = account.getInfoBuilder()
                         .withState(State.ACCOUNT_CREATED)
                         .withDesiredState(State.ACCOUNT_CREATED)
                         .build();
      accountDataManager.createWithInfo(account, info, "SYSTEM");
    } else {
      // Stays false when the stored account already matches the configuration, so nothing is
      // written in that case.
      boolean updated = false;
      Account.Builder<?, ?> accountBuilder = existingAccount.cloner();

      // The configured value is the receiver of equals, so it must be non-null; a null stored
      // grove server just counts as a difference and is replaced.
      if (!onPremManagerConfig.getGroveServer().equals(existingAccount.getGroveServer())) {
        log.info(
            "Updating groveServer configuration from [%s] to [%s] for accountId [%s]",
            existingAccount.getGroveServer(),
            onPremManagerConfig.getGroveServer(),
            "onprem"
        );
        accountBuilder.withGroveServer(onPremManagerConfig.getGroveServer());
        updated = true;
      }

      if (!FeatureFlag.enabledForAccount(existingAccount, "customizeSecurityPolicy")) {
        log.info(
            "Updating featureFlags to add [customizeSecurityPolicy] for accountId [%s]",
            "onprem"
        );
        // emptyIfNull lets an account with no stored flags end up with just the one flag;
        // otherwise existing flags keep their order and the new one is appended, e.g. [a, b]
        // becomes [a, b, customizeSecurityPolicy].
        ImmutableList<String> featureFlags = ImmutableList
            .<String>builder()
            .addAll(CollectionUtils.emptyIfNull(existingAccount.getFeatureFlags()))
            .add("customizeSecurityPolicy")
            .build();
        accountBuilder.withFeatureFlags(featureFlags);
        updated = true;
      }

      if (updated) {
        // One update carries both patches, attributed to "SYSTEM".
        accountDataManager.update(accountBuilder.build(), "SYSTEM", true, true);
      }
    }
  }
}
