/*
 * Starts one manager for the whole class on a freshly dropped database, drives its POST
 * /manager/v1/action API with JSON actions and calls its GET routes over HTTP. All tests share
 * this manager and its stored users and accounts, so each test uses user ids of its own.
 * createUser builds a create-user action, and assertRefused posts an action and checks both the
 * status and a phrase of the error body.
 */
package io.imply.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;

import io.imply.cloud.services.ServiceProcess;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The manager's action API and GET routes, over HTTP against a started manager on a database of
 * its own.
 */
public class ManagerApiTest
{
  private static ServiceProcess manager;

  @BeforeAll
  public static void start() throws Exception
  {
    // A fresh database lets exact values hold, such as a single account and account versions 1 and
    // 0.
    ServiceProcess.dropDatabase("manager_api_test");
    manager = ServiceProcess.start("manager", CliManager.SERVICE_PORT, ServiceProcess.settings("manager_api_test"));
  }

  @AfterAll
  public static void stop() throws Exception
  {
    manager.close();
  }

  @Test
  public void testUsers() throws Exception
  {
    assertEquals("u1", manager.action(createUser("u1", "onprem")).get("userId").asText());
    // After this update describeUser reports version 1. Sending version 1 again is refused,
    // because the next update must carry 2.
    manager.action("{\"type\":\"updateUser\",\"user\":{\"userId\":\"u1\",\"version\":1}}");
    assertEquals(1, manager.action("{\"type\":\"describeUser\",\"userId\":\"u1\"}").get("version").asInt());
    assertTrue(manager.action("{\"type\":\"describeUsers\"}").get("users").findValuesAsText("userId").contains("u1"));

    assertRefused(
        400,
        "Update failed for user [u1]: received version [1], expecting version [2]",
        "{\"type\":\"updateUser\",\"user\":{\"userId\":\"u1\",\"version\":1}}"
    );
    assertRefused(400, "Failed to create user: account [nope] does not exist", createUser("u2", "nope"));
    // A delete whose principal is the user itself is refused; the delete below sends no principal
    // and succeeds.
    assertRefused(
        400,
        "Failed to delete user: unable to delete self",
        "{\"type\":\"deleteUser\",\"userId\":\"u1\",\"principal\":\"u1\"}"
    );

    manager.action("{\"type\":\"deleteUser\",\"userId\":\"u1\"}");
    assertRefused(404, "User [u1] was not found", "{\"type\":\"describeUser\",\"userId\":\"u1\"}");
  }

  @Test
  public void testAccounts() throws Exception
  {
    final JsonNode accounts = manager.action("{\"type\":\"describeAccounts\"}").get("accounts");
    assertEquals(1, accounts.size());
    assertEquals("onprem", accounts.get(0).get("accountId").asText());
    assertEquals("CREATED", accounts.get(0).get("info").get("state").asText());
    // The rename carries version 1. The history below then lists versions 1 and 0 newest first,
    // and the account keeps version 1.
    manager.action(
        "{\"type\":\"updateAccount\",\"account\":{\"type\":\"onprem\",\"accountId\":\"onprem\",\"version\":1,"
        + "\"name\":\"Renamed\"}}"
    );

    // UpdateAccountNotice takes the account on to ACCOUNT_UPDATED in the background.
    JsonNode account = null;
    // Polls up to 60 times, 500 ms apart, or about 30 seconds. If the state never arrives, the
    // assertion below fails showing the last chain seen.
    for (int i = 0; i < 60; i++) {
      account = manager.action("{\"type\":\"describeAccount\",\"accountId\":\"onprem\"}");
      if (account.get("info").get("transitionStateChain").toString().contains("ACCOUNT_UPDATED")) {
        break;
      }
      Thread.sleep(500);
    }
    assertEquals(
        "[\"ACCOUNT_UPDATE_REQUEST_RECEIVED\",\"ACCOUNT_UPDATED\"]",
        account.get("info").get("transitionStateChain").toString()
    );
    assertEquals("Renamed", account.get("name").asText());
    assertEquals(1, account.get("version").asInt());

    final JsonNode history = manager.action("{\"type\":\"describeAccountHistory\",\"accountId\":\"onprem\"}");
    assertEquals("[1, 0]", history.findValuesAsText("version").toString());
  }

  /**
   * A member of onprem may list users, itself included, but not accounts. An unknown principal is
   * refused with 403, and createAccount is not offered on the ONPREM platform.
   */
  @Test
  public void testAuthorization() throws Exception
  {
    manager.action(createUser("member", "onprem"));
    final JsonNode users = manager.action("{\"type\":\"describeUsers\",\"principal\":\"member\"}").get("users");
    assertTrue(users.findValuesAsText("userId").contains("member"));
    assertRefused(
        403,
        "Authorization failed: principal [member] is not allowed to perform this action",
        "{\"type\":\"describeAccounts\",\"principal\":\"member\"}"
    );
    assertRefused(
        403,
        "Authorization failed: principal [stranger] was not found",
        "{\"type\":\"describeUsers\",\"principal\":\"stranger\"}"
    );
    assertRefused(
        400,
        "[CreateAccountAction] is not a supported action for platform [ONPREM]",
        "{\"type\":\"createAccount\",\"account\":{\"type\":\"onprem\",\"accountId\":\"acme\",\"name\":\"Acme\"}}"
    );
  }

  @Test
  public void testInfoRoutes() throws Exception
  {
    final JsonNode info = ServiceProcess.json(manager.get("/manager/v1/info").body());
    // The first supported version must equal the default spec's implyVersion. pretty=true indents
    // by two spaces, and an unknown version gives 400.
    final JsonNode version = info.get("supportedImplyVersions").get(0);
    assertEquals(version.get("version"), info.get("defaultClusterSpec").get("implyVersion"));
    assertEquals("[\".tar.gz\",\".tgz\"]", info.get("supportedTarballExtensions").toString());

    final HttpResponse<String> forVersion = manager.get("/manager/v1/info/" + version.get("version").asText() + "?pretty=true");
    assertTrue(ServiceProcess.json(forVersion.body()).get("deepStorage").toString().contains("\"local\""));
    assertTrue(forVersion.body().startsWith("{\n  \""), forVersion.body());

    final HttpResponse<String> unknown = manager.get("/manager/v1/info/0.0.1");
    assertEquals(400, unknown.statusCode());
    assertTrue(unknown.body().contains("Unsupported implyVersion [0.0.1]"), unknown.body());
  }

  @Test
  public void testAuditAndBillingReport() throws Exception
  {
    final HttpResponse<String> created = manager.post("/manager/v1/action", createUser("audited", "onprem"));
    // The X-Request-ID response header is the key for the action's audit record.
    final String requestId = created.headers().firstValue("X-Request-ID").orElseThrow();
    final JsonNode audit = ServiceProcess.json(manager.get("/manager/v1/audit/" + requestId).body());
    assertEquals("CreateUserAction", audit.get("action").asText());
    assertEquals("onprem", audit.get("accountId").asText());
    assertEquals(requestId, audit.get("requestId").asText());

    // The report route takes start and end as query parameters and serves the CSV as an
    // attachment.
    final HttpResponse<String> report = manager.get("/manager/v1/billing-report?start=2024-01-01&end=2024-01-03");
    assertEquals(200, report.statusCode());
    assertTrue(report.headers().firstValue("Content-Disposition").orElseThrow().startsWith("attachment;filename=report-"));
    assertTrue(report.body().startsWith("cloudVendor,region,clusterId,"), report.body());
  }

  /**
   * Ids are put into the JSON unescaped, so they must not contain quotes or backslashes.
   */
  private static String createUser(String userId, String accountId)
  {
    return "{\"type\":\"createUser\",\"user\":{\"userId\":\"" + userId + "\",\"accountIds\":[\"" + accountId + "\"]}}";
  }

  /**
   * The response body serves as the failure message, so a refused check shows what the manager
   * returned.
   */
  private static void assertRefused(int status, String message, String action) throws Exception
  {
    final HttpResponse<String> response = manager.post("/manager/v1/action", action);
    assertEquals(status, response.statusCode(), response.body());
    assertTrue(response.body().contains(message), response.body());
  }
}
