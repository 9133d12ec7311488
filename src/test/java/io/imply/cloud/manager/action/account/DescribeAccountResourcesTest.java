/*
 * Starts an agent server with two agents on port 9098 and a manager on a fresh database on port
 * 9097. It asks for the onprem account's resources and checks that both agent addresses are listed
 * as available nodes.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.databind.JsonNode;

import io.imply.cloud.services.ServiceProcess;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import standin.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The manager lists the agents of the agent server as the account's available nodes.
 */
public class DescribeAccountResourcesTest
{
  @Test
  public void testAgentsAreAvailableNodes() throws Exception
  {
    ServiceProcess.dropDatabase("account_resources_test");
    // Try-with-resources closes the manager first and the StandIn last.
    try (StandIn standIn = StandIn.start(
        "--port", "9098", "--zk-port", "0", "--agents", "127.0.0.2,127.0.0.3",
        "--work", Files.createTempDirectory("standin").toString()
    );
         ServiceProcess manager = ServiceProcess.start("manager", 9097, ServiceProcess.settings("account_resources_test"))) {
      final JsonNode nodes = manager.action("{\"type\":\"describeAccountResources\",\"accountId\":\"onprem\"}")
                                    .get("nodes");
      // A repeated address keeps only its last entry. Map equality ignores order, so the TreeMap
      // only makes failure output sorted.
      final Map<String, Boolean> available = new TreeMap<>();
      nodes.forEach(node -> available.put(node.get("address").asText(), node.get("available").asBoolean()));
      assertEquals(Map.of("127.0.0.2", true, "127.0.0.3", true), available);
    }
  }
}
