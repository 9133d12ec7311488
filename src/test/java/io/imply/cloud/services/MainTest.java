/*
 * Runs Main in a separate JVM through ServiceProcess.run and checks exit codes and output: help
 * exits 0 listing the commands.
 */
package io.imply.cloud.services;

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

    // An unknown option exits 1, and the output names it and still lists the commands.
    final Map.Entry<Integer, String> bad = ServiceProcess.run("manager", "--nope");
    assertEquals(1, bad.getKey());
    assertTrue(bad.getValue().contains("--nope") && bad.getValue().contains("config-server"), bad.getValue());
  }
}
