/*
 * Starts the standalone configuration server. It checks the injected application config, then
 * supplies one Guice module that names the service, fixes its port, binds the configuration routes
 * and their refreshable-constants source, binds the toolbox, and registers the Jetty server. The
 * static route-binding method is public, so another process can install the same routes and the
 * same updater choice. applicationConfig is field-injected and must be set before getModules runs,
 * because both the check and the route binding read it.
 */
package io.imply.cloud.configurator;

import com.github.rvesse.airline.annotations.Command;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.configurator.resources.AuthenticationResource;
import io.imply.cloud.configurator.resources.ConfiguratorResource;
import io.imply.cloud.guice.LifecycleModule;
import io.imply.cloud.guice.PolyBind;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.http.RealHttpClientProvider;
import io.imply.cloud.onprem.guice.OnPremModule;
import io.imply.cloud.server.guice.ServerRunnable;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.RefreshableConstantsFileUpdater;
import io.imply.cloud.util.RefreshableConstantsHttpUpdater;
import io.imply.cloud.util.RefreshableConstantsResourceUpdater;
import io.imply.cloud.util.RefreshableConstantsS3Updater;
import io.imply.cloud.util.RefreshableConstantsUpdater;

import java.util.List;

import org.eclipse.jetty.server.Server;

@Command(name = "config-server", description = "Runs the Acme Cloud Config Server")
public class CliConfigServer extends ServerRunnable
{
  private static final Logger log = new Logger(CliConfigServer.class);

  @Inject
  private ApplicationConfig applicationConfig;

  public CliConfigServer()
  {
    super(log);
  }

  @Override
  protected List<? extends Module> getModules()
  {
    // Startup fails with IllegalStateException unless the config reports this process as the
    // config server and not the manager, so the bindings below never load under the wrong
    // identity.
    Preconditions.checkState(
        !applicationConfig.isManager() && applicationConfig.isConfigServer(),
        "ApplicationConfig incorrectly detecting [serviceName] " +
            "(have the fully-qualified class names changed?)"
    );

    return ImmutableList.of(
        binder -> {
          binder.bindConstant().annotatedWith(Names.named("serviceName")).to("config-server");
          // These are named constants, available wherever "serviceName" or "servicePort" is
          // injected by name.
          binder.bindConstant().annotatedWith(Names.named("servicePort")).to(8082);
          bindConfigRoutes(binder, applicationConfig);
          // The stored state the routes read may hold pending stages, which are read with the toolbox.
          OnPremModule.bindToolbox(binder, applicationConfig);

          // Registers the Jetty Server with LifecycleModule, which ties it to the process
          // lifecycle.
          LifecycleModule.register(binder, Server.class);
        }
    );
  }

  /**
   * The configuration routes and what they read. The manager serves them too: the nodes fetch
   * their configuration from the manager's own host and port.
   */
  public static void bindConfigRoutes(Binder binder, ApplicationConfig applicationConfig)
  {
    // Both resources are eager, so they and their managers are built when the injector is created,
    // not on the first request.
    binder.bind(ConfiguratorResource.class).asEagerSingleton();
    binder.bind(AuthenticationResource.class).asEagerSingleton();
    binder.bind(HttpClientProvider.class).to(RealHttpClientProvider.class).in(LazySingleton.class);

    // The updater is chosen by the refreshableConstants.type key. When the key is unset, the
    // default comes from the config: development mode gives resource, otherwise AWS gives s3,
    // otherwise http. For example, a non-development AWS deployment with no key set gets
    // RefreshableConstantsS3Updater.
    PolyBind.createChoiceWithDefault(
        binder,
        "refreshableConstants.type",
        Key.get(RefreshableConstantsUpdater.class),
        applicationConfig.isDevelopmentMode() ?
            "resource" :
            applicationConfig.isAWS() ?
                "s3" :
                "http"
    );
    PolyBind
        .optionBinder(binder, Key.get(RefreshableConstantsUpdater.class))
        .addBinding("s3")
        .to(RefreshableConstantsS3Updater.class)
        .in(LazySingleton.class);
    PolyBind
        .optionBinder(binder, Key.get(RefreshableConstantsUpdater.class))
        .addBinding("http")
        .to(RefreshableConstantsHttpUpdater.class)
        .in(LazySingleton.class);
    PolyBind
        .optionBinder(binder, Key.get(RefreshableConstantsUpdater.class))
        .addBinding("resource")
        .to(RefreshableConstantsResourceUpdater.class)
        .in(LazySingleton.class);
    // File is never the default and is used only when the key is set to file. Every option is a
    // lazy singleton.
    PolyBind
        .optionBinder(binder, Key.get(RefreshableConstantsUpdater.class))
        .addBinding("file")
        .to(RefreshableConstantsFileUpdater.class)
        .in(LazySingleton.class);
  }
}
