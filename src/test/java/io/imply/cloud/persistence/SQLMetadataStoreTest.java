/*
 * Two nested classes run the same StoreTests against a MariaDB server and a PostgreSQL server;
 * they differ only in server URI, extra JDBC options and whether the persistence cache is
 * disabled. With one test instance per class, start writes a self-signed CA into a temporary
 * directory and points the security settings at it. It then builds an injector from the startup
 * modules with the test's Properties bound over theirs, and starts the lifecycle. Every test of a
 * class shares that injector and database, so the tests use separate keys: account ids, "c-"
 * cluster ids and "acct/..." entity keys. stop stops the lifecycle and drops the database.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;

import io.imply.cloud.guice.GuiceInjectors;
import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.ModifyCompactionDynamicConfigStage;
import io.imply.cloud.manager.stage.ModifyPeonDynamicConfigurationStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AuditEntry;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.onprem.model.OnPremAccount;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.persistence.mysql.MySQLStorageConnector;
import io.imply.cloud.persistence.postgresql.PostgreSQLStorageConnector;
import io.imply.cloud.server.guice.GuiceRunnable;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.skife.jdbi.v2.exceptions.DBIException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL metadata store on MariaDB and on PostgreSQL, through the program's startup injector and
 * lifecycle. Each run gets a database of its own, which the connector creates and the run drops.
 * MariaDB goes through the cache wrappers (the default), PostgreSQL without them.
 */
public class SQLMetadataStoreTest
{
  /**
   * Handed to the GuiceRunnable that startLifecycle builds.
   */
  private static final Logger log = new Logger(SQLMetadataStoreTest.class);

  @Nested
  class MariaDB extends StoreTests
  {
    MariaDB()
    {
      // "?permitMysqlScheme" is added only to the test's own JDBC connections; false keeps the
      // cache wrappers on.
      super("jdbc:mysql://127.0.0.1:3306/", "?permitMysqlScheme", false);
    }

    @Override
    void createDatabaseIfNotExists(String database) throws SQLException
    {
      MySQLStorageConnector.createDatabaseIfNotExists(null, "127.0.0.1", 3306, database, "imply", "imply", null);
    }
  }

  @Nested
  class PostgreSQL extends StoreTests
  {
    PostgreSQL()
    {
      // PostgreSQL connections need no extra options; true turns the cache wrappers off.
      super("jdbc:postgresql://127.0.0.1:5432/", "", true);
    }

    @Override
    void createDatabaseIfNotExists(String database) throws SQLException
    {
      PostgreSQLStorageConnector.createDatabaseIfNotExists("127.0.0.1", 5432, database, "imply", "imply", null);
    }
  }

  @TestInstance(TestInstance.Lifecycle.PER_CLASS)
  abstract static class StoreTests
  {
    private final String serverURI;
    private final String uriOptions;
    /**
     * Eight random characters from a UUID, for example "sqltest_1a2b3c4d", keep runs from sharing
     * a database.
     */
    private final String database = "sqltest_" + UUID.randomUUID().toString().substring(0, 8);
    private final Properties properties = new Properties();
    private Injector injector;
    private Lifecycle lifecycle;

    /**
     * @param uriOptions what a plain JDBC connection of the test to the server needs after the
     *                   database name
     */
    StoreTests(String serverURI, String uriOptions, boolean disablePersistenceCache)
    {
      this.serverURI = serverURI;
      this.uriOptions = uriOptions;
      // The connector URI ends with this run's database name.
      properties.setProperty("storage.connector.connectURI", serverURI + database);
      properties.setProperty("storage.connector.user", "imply");
      properties.setProperty("storage.connector.password", "imply");
      // The flag is stored as the text "true" or "false".
      properties.setProperty("application.disablePersistenceCache", String.valueOf(disablePersistenceCache));
    }

    abstract void createDatabaseIfNotExists(String database) throws SQLException;

    @BeforeAll
    void start(@TempDir Path dir) throws Exception
    {
      // The CA files are written before the injector is built, and the same certificate serves as
      // both root and signing certificate.
      writeSigningCA(dir.resolve("ca.pem"), dir.resolve("ca-key.pem"));
      properties.setProperty("security.rootCertificatePath", dir.resolve("ca.pem").toString());
      properties.setProperty("security.signingCertificatePath", dir.resolve("ca.pem").toString());
      properties.setProperty("security.signingPrivateKeyPath", dir.resolve("ca-key.pem").toString());
      injector = makeInjector();
      lifecycle = startLifecycle(injector);
    }

    @AfterAll
    void stop() throws SQLException
    {
      // The lifecycle is null if start failed before assigning it; the database is still dropped.
      if (lifecycle != null) {
        lifecycle.stop();
      }
      dropDatabase(database);
    }

    @Test
    public void testTablesCreatedAtStart()
    {
      final StorageTablesConfig tables = injector.getInstance(StorageTablesConfig.class);
      injector.getInstance(SQLStorageConnector.class).getDBI().useHandle(
          handle -> {
            // A COUNT on each of the ten tables fails if any table is missing.
            for (String table : ImmutableList.of(
                tables.getAccountsTable(), tables.getClustersTable(), tables.getStateTable(),
                tables.getUsersTable(), tables.getAuditTable(), tables.getInstanceHealthTable(),
                tables.getCloudResourcesTable(), tables.getNotificationsTable(), tables.getBillingTable(),
                tables.getClusterNodesTable()
            )) {
              handle.select("SELECT COUNT(*) FROM " + table);
            }
          }
      );
      // A restart on the same database finds the tables and indexes there.
      startLifecycle(makeInjector()).stop();
    }

    @Test
    public void testAccounts()
    {
      final AccountDataManager accounts = injector.getInstance(AccountDataManager.class);
      // One ACCOUNT_CREATED info is shared by all three creates.
      final Info info = state(State.ACCOUNT_CREATED);
      for (String accountId : ImmutableList.of("kept", "gone", "old")) {
        final Account account = OnPremAccount.builder().withAccountId(accountId).withName(accountId).build();
        accounts.createWithInfo(account, info, "test");
      }

      final Account kept = accounts.get("kept");
      assertEquals(0, kept.getVersion());
      // The first update with version 1 is accepted over the stored version 0. Sending version 1
      // again is rejected as stale, and the IAE arrives wrapped in a DBIException.
      accounts.update(kept.cloner().withName("renamed").withVersion(1).build(), "test", false, false);
      final DBIException stale = assertThrows(
          DBIException.class,
          () -> accounts.update(kept.cloner().withVersion(1).build(), "test", false, false)
      );
      assertEquals(IAE.class, stale.getCause().getClass());
      // Reading back keeps the on-prem subclass.
      assertEquals(OnPremAccount.class, accounts.get("kept").getClass());
      assertEquals("renamed", accounts.get("kept").getName());
      assertEquals(1, accounts.get("kept").getVersion());

      accounts.delete("gone", "test");
      accounts.delete("old", "test");
      // Only "old" is backdated, so "gone" still counts as a recent deletion.
      ageDeletion(injector.getInstance(StorageTablesConfig.class).getAccountsTable(), "account_id", "old");
      final Function<DeletedVisibility, Map<String, Integer>> listed =
          visibility -> accounts.getAll(visibility)
                                .stream()
                                .collect(Collectors.toMap(Account::getAccountId, Account::getVersion));
      // HIDE leaves out both deleted accounts, SHOW_RECENT adds only "gone", and SHOW_ALL adds
      // "old" too. Deleted accounts still report version 0.
      assertEquals(ImmutableMap.of("kept", 1), listed.apply(DeletedVisibility.HIDE));
      assertEquals(ImmutableMap.of("kept", 1, "gone", 0), listed.apply(DeletedVisibility.SHOW_RECENT));
      assertEquals(ImmutableMap.of("kept", 1, "gone", 0, "old", 0), listed.apply(DeletedVisibility.SHOW_ALL));
    }

    @Test
    public void testClusters()
    {
      final ClusterDataManager clusters = injector.getInstance(ClusterDataManager.class);
      for (String clusterId : ImmutableList.of("c-kept", "c-gone", "c-old")) {
        final Cluster cluster =
            OnPremCluster.builder().withAccountId("acct").withClusterId(clusterId).withName(clusterId).build();
        clusters.createWithInfo(
            cluster,
            cluster.getInfoBuilder().withState(State.CLUSTER_INFO_RECEIVED).build(),
            "test",
            true,
            true,
            true,
            5,
            null
        );
      }

      final Cluster kept = clusters.get("c-kept");
      assertEquals(0, kept.getVersion());
      // After createWithInfo the stored cluster's security configuration is complete.
      assertTrue(kept.getSecurityConfiguration().isComplete());
      clusters.update(kept.cloner().withName("renamed").withVersion(1).build(), "test", false, false);
      final DBIException stale = assertThrows(
          DBIException.class,
          () -> clusters.update(kept.cloner().withVersion(1).build(), "test", false, false)
      );
      assertEquals(IAE.class, stale.getCause().getClass());
      assertEquals(OnPremCluster.class, clusters.get("c-kept").getClass());
      assertEquals("renamed", clusters.get("c-kept").getName());
      assertEquals(1, clusters.get("c-kept").getVersion());

      // A delete appends a version marked deleted.
      clusters.delete("c-gone", "test", true);
      clusters.delete("c-old", "test", true);
      ageDeletion(injector.getInstance(StorageTablesConfig.class).getClustersTable(), "cluster_id", "c-old");
      final Function<DeletedVisibility, Map<String, Integer>> listed =
          visibility -> clusters.getAllWithAccountId("acct", visibility)
                                .stream()
                                .collect(Collectors.toMap(Cluster::getClusterId, Cluster::getVersion));
      assertEquals(ImmutableMap.of("c-kept", 1), listed.apply(DeletedVisibility.HIDE));
      // The deleted clusters list with version 1, one above their created version 0.
      assertEquals(ImmutableMap.of("c-kept", 1, "c-gone", 1), listed.apply(DeletedVisibility.SHOW_RECENT));
      assertEquals(ImmutableMap.of("c-kept", 1, "c-gone", 1, "c-old", 1), listed.apply(DeletedVisibility.SHOW_ALL));
    }

    @Test
    public void testEntityStates() throws IOException
    {
      final EntityStateDataManager states = injector.getInstance(EntityStateDataManager.class);
      // The entity key is "account/entity" and the id alone is used to read it back.
      states.insert("acct/moving", "moving", EntityType.CLUSTER, state(State.CLUSTER_STACK_CREATED), null);
      states.insert("acct/done", "done", EntityType.CLUSTER, state(State.CLUSTER_CREATED), null);

      assertEquals(OnPremInfo.class, states.get("moving").getClass());
      assertEquals(State.CLUSTER_STACK_CREATED, states.get("moving").getState());
      // CLUSTER_STACK_CREATED counts as in transition, and CLUSTER_CREATED does not.
      assertTrue(inTransition(states).contains("moving"));
      assertFalse(inTransition(states).contains("done"));
      // Inserting again under the same key replaces the state, which takes "moving" out of the
      // in-transition list.
      states.insert("acct/moving", "moving", EntityType.CLUSTER, state(State.CLUSTER_CREATED), null);
      assertFalse(inTransition(states).contains("moving"));

      // A state read back, which has no merge flags, merges over the stored one.
      states.insert("acct/done", "done", EntityType.CLUSTER, states.get("done"), null);
      assertEquals(State.CLUSTER_CREATED, states.get("done").getState());

      // Stored stages are read back as their own classes. The manager's injector gives the toolbox
      // they hold; this one has none.
      final ObjectMapper mapper = injector.getInstance(ObjectMapper.class);
      // The stages are built with a null toolbox, since this injector provides none.
      final UpdateState stored = UpdateState.builder().pendingRollingStages(new ArrayDeque<>(ImmutableList.of(
          new ModifyCompactionDynamicConfigStage(null, "c1", ImplyNodeType.MASTER, ImmutableSet.of("m1"), "{}", "a", "c"),
          new ModifyPeonDynamicConfigurationStage(null, "c1", ImplyNodeType.MASTER, "{}", "a", "c")
      ))).build();
      // The state goes through a JSON write and read; the reader supplies a null ManagerToolbox as
      // an injectable value, and the check compares both the classes and their order in the deque.
      assertEquals(
          ImmutableList.of(ModifyCompactionDynamicConfigStage.class, ModifyPeonDynamicConfigurationStage.class),
          mapper.readerFor(UpdateState.class)
                .with(new InjectableValues.Std().addValue(ManagerToolbox.class, null))
                .<UpdateState>readValue(mapper.writeValueAsBytes(stored))
                .getPendingRollingStages()
                .stream()
                .map(Object::getClass)
                .collect(Collectors.toList())
      );
    }

    @Test
    public void testNotificationsAndAudit()
    {
      final NotificationDataManager notifications = injector.getInstance(NotificationDataManager.class);
      final Notification notification = Notification.of("message", "detail", Notification.Level.WARNING, "acct/c1");
      notifications.insert(notification);
      // The same notification again only refreshes the stored one.
      notifications.insert(Notification.of("message", "detail", Notification.Level.WARNING, "acct/c1"));
      final List<Notification> stored = notifications.getAllWithEntityKey("acct/c1").getNotificationList();
      assertEquals(1, stored.size());
      // The stored copy equals the original except for timestamp and relevance.
      assertTrue(notification.equalsIgnoreTimestampAndRelevance(stored.get(0)));
      // Deleting by level for this entity key leaves it with no notifications.
      notifications.deleteNotificationsWithLevel("acct/c1", Notification.Level.WARNING);
      assertEquals(ImmutableList.of(), notifications.getAllWithEntityKey("acct/c1").getNotificationList());

      final AuditDataManager audit = injector.getInstance(AuditDataManager.class);
      audit.insert(new AuditEntry("admin", "acct", "request-1", "createCluster", "acct/c1", null));
      audit.insert(new AuditEntry("admin", "other", "request-1", "createCluster", "other/c2", null));
      // Two entries share "request-1" in different accounts; the lookup is expected to return the
      // "acct" one.
      final AuditEntry entry = audit.get("request-1");
      assertEquals("acct", entry.getAccountId());
      assertEquals("createCluster", entry.getAction());
    }

    @Test
    public void testCreateDatabaseIfNotExists() throws SQLException
    {
      final String other = database + "_other";
      try {
        createDatabaseIfNotExists(other);
        // The second call on a database that already exists must not fail.
        createDatabaseIfNotExists(other);
        // Opening a plain JDBC connection to the new database proves it exists.
        DriverManager.getConnection(serverURI + other + uriOptions, "imply", "imply").close();
      }
      finally {
        // The extra database is dropped even if a step above fails.
        dropDatabase(other);
      }
    }

    private Injector makeInjector()
    {
      final List<Module> modules = GuiceInjectors.makeStartupModules();
      // Modules.override puts the test's Properties instance in place of any Properties binding in
      // the startup modules.
      return Guice.createInjector(
          Modules.override(modules).with(binder -> binder.bind(Properties.class).toInstance(properties))
      );
    }

    private static Lifecycle startLifecycle(Injector injector)
    {
      // An anonymous runnable with no extra modules and an empty run, used only to start the
      // lifecycle on the given injector.
      return new GuiceRunnable(log)
      {
        @Override
        protected List<? extends Module> getModules()
        {
          return ImmutableList.of();
        }

        @Override
        public void run()
        {
        }
      }.initLifecycle(injector);
    }

    private static Info state(State state)
    {
      return OnPremInfo.builder().withState(state).build();
    }

    private static List<String> inTransition(EntityStateDataManager states)
    {
      // Only the entity ids are kept, so the tests can check membership by id.
      return states.getAllInTransitionStates().stream().map(Info::getEntityId).collect(Collectors.toList());
    }

    /**
     * Makes the deletion of the object look two days old.
     */
    private void ageDeletion(String table, String keyColumn, String key)
    {
      // The table and column names are formatted into the SQL, while the key and the time are
      // bound as parameters.
      final String sql = String.format("UPDATE %s SET last_modified=:lastModified WHERE %s=:key", table, keyColumn);
      injector.getInstance(SQLStorageConnector.class).getDBI().useHandle(
          handle -> handle.createStatement(sql)
                          .bind("lastModified", new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)))
                          .bind("key", key)
                          .execute()
      );
    }

    private void dropDatabase(String name) throws SQLException
    {
      // The connection goes through a separate database, "imply_test", so the one being dropped is
      // not the connection's own.
      final String connectURI = serverURI + "imply_test" + uriOptions;
      try (Connection connection = DriverManager.getConnection(connectURI, "imply", "imply")) {
        // IF EXISTS makes dropping a database that was never created a no-op.
        connection.createStatement().execute("DROP DATABASE IF EXISTS " + name);
      }
    }

    /**
     * A self-signed RSA CA, as the security settings expect.
     */
    private static void writeSigningCA(Path certificate, Path key) throws Exception
    {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      // A 2048-bit RSA key pair.
      generator.initialize(2048);
      final KeyPair keyPair = generator.generateKeyPair();
      final X500Name name = new X500Name("CN=Test CA");
      // Subject and issuer are the same name, the serial is 1, and the certificate is valid from
      // now for one day. It is signed with its own private key under SHA256withRSA, and a critical
      // basicConstraints extension marks it as a CA.
      final Object holder = new JcaX509v3CertificateBuilder(
          name,
          BigInteger.ONE,
          new Date(),
          new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)),
          name,
          keyPair.getPublic()
      ).addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
       .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
      // The certificate and the private key are each written as PEM to their own file.
      for (Map.Entry<Path, Object> pem : ImmutableMap.of(certificate, holder, key, keyPair.getPrivate()).entrySet()) {
        // Both writers are closed after each file, so each PEM is flushed before the next one is
        // written.
        try (Writer writer = Files.newBufferedWriter(pem.getKey()); JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
          pemWriter.writeObject(pem.getValue());
        }
      }
    }
  }
}
