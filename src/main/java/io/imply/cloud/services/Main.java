/*
 * Entry point that routes java.util.logging into SLF4J, parses the arguments into one of three
 * commands (help by default) and runs it. A parse failure prints the error and the help text and
 * exits with status 1; otherwise the command's class name is stored as a system property and,
 * unless the command is Help, Guice injects its members before it runs.
 */
package io.imply.cloud.services;

import com.github.rvesse.airline.Cli;
import com.github.rvesse.airline.builder.CliBuilder;
import com.github.rvesse.airline.help.Help;
import com.github.rvesse.airline.parser.errors.ParseException;
import com.google.inject.Injector;

import io.imply.cloud.configurator.CliConfigServer;
import io.imply.cloud.guice.GuiceInjectors;
import io.imply.cloud.manager.CliManager;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.slf4j.bridge.SLF4JBridgeHandler;

public class Main
{
  public static void main(String[] args)
  {
    // Route java.util.logging through SLF4J
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();
    // FINEST on the root logger lets every JUL record reach the bridge, so filtering is left to
    // the SLF4J backend.
    Logger.getLogger("").setLevel(Level.FINEST);

    final CliBuilder<Runnable> builder = Cli.<Runnable>builder("imply-cloud")
        .withDefaultCommand(Help.class)
        .withCommands(Help.class, CliManager.class, CliConfigServer.class);

    final Cli<Runnable> cli = builder.build();

    Runnable command = null;
    try {
      command = cli.parse(args);
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      cli.parse("help").run();
      // System.exit does not return, so command is non-null past this block.
      System.exit(1);
    }

    System.setProperty("application.serviceName", command.getClass().getName());

    final Injector injector = GuiceInjectors.makeStartupInjector();
    if (!(command instanceof Help)) {
      injector.injectMembers(command);
    }
    command.run();
  }
}
