/*
 * Wires the startup modules to the imply_test PostgreSQL database, with every table renamed under
 * a billing_report_test_ prefix. It starts the lifecycle, makes sure an onprem account exists and
 * expects the January 2024 billing report to be only the CSV header line. The lifecycle is stopped
 * in a finally so connections are released when the assertion fails.
 */
package io.imply.cloud.manager;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;

import io.imply.cloud.guice.GuiceInjectors;
import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.persistence.AccountDataManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class BillingReportManagerTest
{
  @Test
  public void testOnPremReportIsHeaderOnly() throws Exception
  {
    final Properties properties = new Properties();
    properties.setProperty("storage.connector.connectURI", "jdbc:postgresql://127.0.0.1:5432/imply_test");
    properties.setProperty("storage.connector.user", "imply");
    properties.setProperty("storage.connector.password", "imply");
    // Each name becomes storage.tables.<name>Table. For example, accounts gives
    // storage.tables.accountsTable = billing_report_test_accounts, which keeps this test's rows
    // apart from other users of the same database.
    for (String table : new String[]{
        "accounts", "clusters", "state", "users", "audit", "instanceHealth", "cloudResources", "notifications", "billing",
        "clusterNodes"
    }) {
      properties.setProperty("storage.tables." + table + "Table", "billing_report_test_" + table);
    }
    final Injector injector = Guice.createInjector(
        Modules.override(GuiceInjectors.makeStartupModules()).with(binder -> binder.bind(Properties.class).toInstance(properties))
    );
    // Both managers are taken from the injector before lifecycle.start, so they are registered and
    // started with it.
    final Lifecycle lifecycle = injector.getInstance(Lifecycle.class);
    final AccountDataManager accountDataManager = injector.getInstance(AccountDataManager.class);
    final BillingReportManager billingReportManager = injector.getInstance(BillingReportManager.class);
    lifecycle.start();
    try {
      // The account is created only when missing, so a rerun on the kept tables does not fail on a
      // duplicate.
      if (accountDataManager.getOrNull("onprem") == null) {
        final Account account = Account.builder().withAccountId("onprem").withName("On-prem").build();
        final Info info = Info.builder().withState(State.ACCOUNT_CREATED).withDesiredState(State.ACCOUNT_CREATED).build();
        accountDataManager.createWithInfo(account, info, "test");
      }
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The start and end dates go in as strings, and the report bytes are decoded as UTF-8 for
      // the comparison.
      billingReportManager.generateReport(out, "2024-01-01", "2024-02-01");
      assertEquals(
          "cloudVendor,region,clusterId,clusterName,accountId,accountName,clarityUser,date,totalCU,"
          + "totalProcessorHours,maxVCPU,maxClusterSize\n",
          out.toString(StandardCharsets.UTF_8.name())
      );
    }
    finally {
      lifecycle.stop();
    }
  }
}
