package io.imply.cloud.services;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the program the way its users do: Main in a process of its own.
 */
public class MainTest
{
  @Test
  public void testHelpAndBadArguments() throws Exception
  {
    final Map.Entry<Integer, String> help = ServiceProcess.run("help");
    assertEquals(0, help.getKey());
    assertTrue(help.getValue().contains("manager") && help.getValue().contains("config-server"), help.getValue());

    final Map.Entry<Integer, String> bad = ServiceProcess.run("manager", "--nope");
    assertEquals(1, bad.getKey());
    assertTrue(bad.getValue().contains("--nope") && bad.getValue().contains("config-server"), bad.getValue());
  }

  @Test
  public void testManagerStartsWithTheOnPremAccount() throws Exception
  {
    ServiceProcess.dropDatabase("main_test");
    try (ServiceProcess manager = ServiceProcess.start("manager", 9097, ServiceProcess.settings("main_test"))) {
      final JsonNode accounts = manager.action("{\"type\":\"describeAccounts\"}").get("accounts");
      assertEquals(1, accounts.size());
      assertEquals("onprem", accounts.get(0).get("accountId").asText());
      assertEquals("CREATED", accounts.get(0).get("info").get("state").asText());
    }
  }

  @Test
  public void testConfigServerStarts() throws Exception
  {
    try (ServiceProcess configServer = ServiceProcess.start("config-server", 8082, ServiceProcess.settings("main_test"))) {
      assertEquals(200, configServer.get("/status").statusCode());
    }
  }
}
