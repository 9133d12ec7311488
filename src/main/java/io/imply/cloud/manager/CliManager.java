/*
 * Defines the "manager" command of the server runner. getModules returns one Guice module that
 * names the service and its port, binds the manager's resource, config, leader, executor factory
 * and notice classes, and registers the objects that take part in the process lifecycle. It reads
 * ApplicationConfig, filled by field injection, to check that this process was detected as the
 * manager and to choose between the Kubernetes and non-Kubernetes on-prem notice classes. The
 * notice bindings map each generic notice type, under the @OnPrem annotation, to the on-prem class
 * that carries it out, so asking for the @OnPrem key of a notice type yields that class.
 */
package io.imply.cloud.manager;

import com.github.rvesse.airline.annotations.Command;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.name.Names;

import io.imply.cloud.concurrent.Execs;
import io.imply.cloud.concurrent.ScheduledExecutorFactory;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.configurator.CliConfigServer;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.guice.JsonConfigProvider;
import io.imply.cloud.guice.LifecycleModule;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.manager.filters.PrettyFilter;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.manager.notice.account.UpdateAccountNotice;
import io.imply.cloud.manager.notice.cluster.CancelClusterAgentsUpdateNotice;
import io.imply.cloud.manager.notice.cluster.CreateClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackAndSetFailureNotice;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.ExecuteStagedOperationNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackCreationStatusNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackDeletionStatusNotice;
import io.imply.cloud.manager.notice.cluster.HandleRetryUpdateRequestNotice;
import io.imply.cloud.manager.notice.cluster.HandleRollbackUpdateRequestNotice;
import io.imply.cloud.manager.notice.cluster.PlanAgentUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PlanClusterCreationNotice;
import io.imply.cloud.manager.notice.cluster.PlanKubernetesStatefulSetRollingUpdate;
import io.imply.cloud.manager.notice.cluster.PlanRollingUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PostCreateNotice;
import io.imply.cloud.manager.notice.cluster.PostDeleteNotice;
import io.imply.cloud.manager.notice.cluster.PostStartNotice;
import io.imply.cloud.manager.notice.cluster.PostStopNotice;
import io.imply.cloud.manager.notice.cluster.PostUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PreCreateNotice;
import io.imply.cloud.manager.notice.cluster.PreDeleteNotice;
import io.imply.cloud.manager.notice.cluster.PreStartNotice;
import io.imply.cloud.manager.notice.cluster.PreStopNotice;
import io.imply.cloud.manager.notice.cluster.PreUpdateNotice;
import io.imply.cloud.manager.notice.cluster.ReloadNodeNotice;
import io.imply.cloud.manager.notice.cluster.RevertClusterRequestClusterStackRollbackNotice;
import io.imply.cloud.manager.notice.cluster.RevertClusterSetUpdateFailedNotice;
import io.imply.cloud.manager.notice.cluster.RevertClusterSetUpdateRolledBackNotice;
import io.imply.cloud.manager.notice.cluster.RollbackClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.SetClusterCreationFailedNotice;
import io.imply.cloud.manager.notice.cluster.SetClusterRolledBackOrRevertRollingUpdateNotice;
import io.imply.cloud.manager.notice.cluster.SetClusterStartFailedNotice;
import io.imply.cloud.manager.notice.cluster.UpdateClusterStackNotice;
import io.imply.cloud.manager.notice.operations.CheckGroveAgentsNotice;
import io.imply.cloud.manager.notice.operations.CheckInstanceHealthNotice;
import io.imply.cloud.onprem.config.OnPremAccountConfigurator;
import io.imply.cloud.onprem.config.OnPremClusterConfigurator;
import io.imply.cloud.onprem.guice.OnPrem;
import io.imply.cloud.onprem.guice.OnPremModule;
import io.imply.cloud.onprem.manager.OnPremSecurityManager;
import io.imply.cloud.onprem.notice.cluster.OnPremCancelClusterAgentsUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremCreateClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremDeleteClusterStackAndSetFailureNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremDeleteClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremExecuteStagedOperationNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremHandleRetryUpdateRequestNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremHandleRollbackUpdateRequestNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesCreateClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesDeleteClusterStackAndSetFailureNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesDeleteClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesGetClusterStackCreationStatusNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesGetClusterStackDeletionStatusNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesPlanClusterCreationNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesPlanKubernetesStatefulSetRollingUpdate;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesPostUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesPreUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesRollbackClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremKubernetesUpdateClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPlanAgentUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPlanClusterCreationNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPlanRollingUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPostCreateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPostDeleteNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPostStartNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPostStopNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPostUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPreCreateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPreDeleteNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPreStartNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPreStopNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremPreUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremReloadNodeNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremRevertClusterRequestClusterStackRollbackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremRevertClusterSetUpdateFailedNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremRevertClusterSetUpdateRolledBackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremRollbackClusterStackNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremSetClusterCreationFailedNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremSetClusterRolledBackOrRevertRollingUpdateNotice;
import io.imply.cloud.onprem.notice.cluster.OnPremSetClusterStartFailedNotice;
import io.imply.cloud.onprem.notice.operations.OnPremCheckGroveAgentsNotice;
import io.imply.cloud.onprem.notice.operations.OnPremCheckInstanceHealthNotice;
import io.imply.cloud.server.guice.ServerRunnable;
import io.imply.cloud.util.Logger;

import java.util.List;

import org.eclipse.jetty.server.Server;

/**
 * The command name is what selects this runnable on the command line; the description is its help
 * text.
 */
@Command(name = "manager", description = "Runs the Acme Cloud Manager")
public class CliManager extends ServerRunnable
{
  /**
   * Handed to ServerRunnable through the constructor, so the base class logs under CliManager.
   */
  private static final Logger log = new Logger(CliManager.class);

  /**
   * The manager's port. The nodes fetch their configuration from it, so it must be none of the
   * ports of the Druid processes that may run on the same machine.
   */
  public static final int SERVICE_PORT = 9097;

  /**
   * Field injection fills this after the constructor runs, so it can be read in getModules but not
   * in the constructor.
   */
  @Inject
  private ApplicationConfig applicationConfig;

  public CliManager()
  {
    super(log);
  }

  @Override
  protected List<? extends Module> getModules()
  {
    // Fails before any binding is made if ApplicationConfig takes this process for something other
    // than the manager, or for the config server as well, so a misdetected process stops here
    // instead of running with the wrong bindings.
    Preconditions.checkState(
        applicationConfig.isManager() && !applicationConfig.isConfigServer(),
        "ApplicationConfig incorrectly detecting [serviceName] " +
            "(have the fully-qualified class names changed?)"
    );
    // Read once, outside the module lambda, so the module captures a plain boolean and bindNotices
    // makes its choice when Guice runs the module.
    final boolean kubernetesMode = applicationConfig.isKubernetesMode();

    return ImmutableList.of(
        binder -> {
          // Named constants, injectable as @Named("serviceName") and @Named("servicePort"); the
          // port is SERVICE_PORT.
          binder.bindConstant().annotatedWith(Names.named("serviceName")).to("manager");
          binder.bindConstant().annotatedWith(Names.named("servicePort")).to(SERVICE_PORT);
          // Eager, so Guice builds the resource when the injector is created, even before anything
          // asks for it; PrettyFilter, by contrast, is built on first use and then shared.
          binder.bind(ManagerResource.class).asEagerSingleton();
          binder.bind(PrettyFilter.class).in(LazySingleton.class);
          // These static helpers add their own bindings to this same binder, each passing along
          // the ApplicationConfig read above.
          CliConfigServer.bindConfigRoutes(binder, applicationConfig);
          OnPremModule.bindToolbox(binder, applicationConfig);

          // ManagerConfig is provided through JsonConfigProvider under the name "manager".
          JsonConfigProvider.bind(binder, "manager", ManagerConfig.class);
          // Anything that asks for a ManagerLeader gets StandaloneManager.
          binder.bind(ManagerLeader.class).to(StandaloneManager.class);
          // Each call of the factory builds a new multi-threaded scheduled executor with the
          // caller's pool size and thread name format, passing null as the third argument.
          binder.bind(ScheduledExecutorFactory.class)
                .toInstance((corePoolSize, nameFormat) -> Execs.scheduledMultiThreaded(corePoolSize, nameFormat, null));

          // The notice bindings go into this same module, so a key bound twice among them fails
          // injector creation like any other duplicate Guice binding.
          bindNotices(binder, kubernetesMode);

          // Each class listed here is handed to LifecycleModule.register; the list holds the Jetty
          // Server alongside the manager's own services, and a new service with start and stop
          // work is registered the same way.
          LifecycleModule.register(binder, NoticeManager.class);
          LifecycleModule.register(binder, ManagerLeader.class);
          LifecycleModule.register(binder, ScheduledMetricsEmissionManager.class);
          LifecycleModule.register(binder, ConfiguratorManager.class);
          LifecycleModule.register(binder, OnPremAccountConfigurator.class);
          LifecycleModule.register(binder, OnPremClusterConfigurator.class);
          LifecycleModule.register(binder, OnPremSecurityManager.class);
          LifecycleModule.register(binder, Server.class);
        }
    );
  }

  /**
   * Binds each notice the state table names, under @OnPrem, to its on-prem class (the Kubernetes
   * one in Kubernetes mode), and the scheduled operations notices to their on-prem classes.
   */
  private static void bindNotices(Binder binder, boolean kubernetesMode)
  {
    // UpdateAccountNotice is bound to itself under @OnPrem, so that key exists in both modes and
    // yields the plain class.
    bindOnPrem(binder, UpdateAccountNotice.class, UpdateAccountNotice.class);
    // The bindings from here up to the mode check apply in both modes; a notice type bound here
    // must not also be bound in either branch below, because Guice refuses the same key twice.
    bindOnPrem(binder, PreCreateNotice.class, OnPremPreCreateNotice.class);
    bindOnPrem(binder, PreStartNotice.class, OnPremPreStartNotice.class);
    bindOnPrem(binder, ExecuteStagedOperationNotice.class, OnPremExecuteStagedOperationNotice.class);
    bindOnPrem(binder, PostCreateNotice.class, OnPremPostCreateNotice.class);
    bindOnPrem(binder, PostStartNotice.class, OnPremPostStartNotice.class);
    bindOnPrem(binder, SetClusterCreationFailedNotice.class, OnPremSetClusterCreationFailedNotice.class);
    bindOnPrem(binder, SetClusterStartFailedNotice.class, OnPremSetClusterStartFailedNotice.class);
    bindOnPrem(binder, PreStopNotice.class, OnPremPreStopNotice.class);
    bindOnPrem(binder, PreDeleteNotice.class, OnPremPreDeleteNotice.class);
    bindOnPrem(binder, PostDeleteNotice.class, OnPremPostDeleteNotice.class);
    bindOnPrem(binder, PostStopNotice.class, OnPremPostStopNotice.class);
    bindOnPrem(binder, PlanRollingUpdateNotice.class, OnPremPlanRollingUpdateNotice.class);
    bindOnPrem(binder, HandleRetryUpdateRequestNotice.class, OnPremHandleRetryUpdateRequestNotice.class);
    bindOnPrem(binder, HandleRollbackUpdateRequestNotice.class, OnPremHandleRollbackUpdateRequestNotice.class);
    bindOnPrem(binder, RevertClusterSetUpdateRolledBackNotice.class, OnPremRevertClusterSetUpdateRolledBackNotice.class);
    bindOnPrem(
        binder,
        RevertClusterRequestClusterStackRollbackNotice.class,
        OnPremRevertClusterRequestClusterStackRollbackNotice.class
    );
    bindOnPrem(binder, RevertClusterSetUpdateFailedNotice.class, OnPremRevertClusterSetUpdateFailedNotice.class);
    bindOnPrem(
        binder,
        SetClusterRolledBackOrRevertRollingUpdateNotice.class,
        OnPremSetClusterRolledBackOrRevertRollingUpdateNotice.class
    );
    bindOnPrem(binder, PlanAgentUpdateNotice.class, OnPremPlanAgentUpdateNotice.class);
    bindOnPrem(binder, CancelClusterAgentsUpdateNotice.class, OnPremCancelClusterAgentsUpdateNotice.class);
    bindOnPrem(binder, ReloadNodeNotice.class, OnPremReloadNodeNotice.class);

    // In Kubernetes mode, eleven notice types get their Kubernetes on-prem classes. Four of them,
    // the two status-check notices, UpdateClusterStackNotice and
    // PlanKubernetesStatefulSetRollingUpdate, are bound only in this mode.
    if (kubernetesMode) {
      bindOnPrem(binder, CreateClusterStackNotice.class, OnPremKubernetesCreateClusterStackNotice.class);
      bindOnPrem(
          binder,
          GetClusterStackCreationStatusNotice.class,
          OnPremKubernetesGetClusterStackCreationStatusNotice.class
      );
      bindOnPrem(binder, PlanClusterCreationNotice.class, OnPremKubernetesPlanClusterCreationNotice.class);
      bindOnPrem(
          binder,
          DeleteClusterStackAndSetFailureNotice.class,
          OnPremKubernetesDeleteClusterStackAndSetFailureNotice.class
      );
      bindOnPrem(binder, DeleteClusterStackNotice.class, OnPremKubernetesDeleteClusterStackNotice.class);
      bindOnPrem(
          binder,
          GetClusterStackDeletionStatusNotice.class,
          OnPremKubernetesGetClusterStackDeletionStatusNotice.class
      );
      bindOnPrem(binder, PreUpdateNotice.class, OnPremKubernetesPreUpdateNotice.class);
      bindOnPrem(binder, UpdateClusterStackNotice.class, OnPremKubernetesUpdateClusterStackNotice.class);
      bindOnPrem(
          binder,
          PlanKubernetesStatefulSetRollingUpdate.class,
          OnPremKubernetesPlanKubernetesStatefulSetRollingUpdate.class
      );
      bindOnPrem(binder, PostUpdateNotice.class, OnPremKubernetesPostUpdateNotice.class);
      bindOnPrem(binder, RollbackClusterStackNotice.class, OnPremKubernetesRollbackClusterStackNotice.class);
    } else {
      // The seven types bound in both branches get their non-Kubernetes on-prem classes here; in
      // this mode the four Kubernetes-only types get no @OnPrem binding from this module.
      bindOnPrem(binder, CreateClusterStackNotice.class, OnPremCreateClusterStackNotice.class);
      bindOnPrem(binder, PlanClusterCreationNotice.class, OnPremPlanClusterCreationNotice.class);
      bindOnPrem(binder, DeleteClusterStackAndSetFailureNotice.class, OnPremDeleteClusterStackAndSetFailureNotice.class);
      bindOnPrem(binder, DeleteClusterStackNotice.class, OnPremDeleteClusterStackNotice.class);
      bindOnPrem(binder, PreUpdateNotice.class, OnPremPreUpdateNotice.class);
      bindOnPrem(binder, PostUpdateNotice.class, OnPremPostUpdateNotice.class);
      bindOnPrem(binder, RollbackClusterStackNotice.class, OnPremRollbackClusterStackNotice.class);
    }

    // These two are bound without @OnPrem, so the plain key of each scheduled-operations notice
    // resolves to its on-prem class, the same in both modes.
    binder.bind(CheckGroveAgentsNotice.class).to(OnPremCheckGroveAgentsNotice.class);
    binder.bind(CheckInstanceHealthNotice.class).to(OnPremCheckInstanceHealthNotice.class);
  }

  /**
   * The bound on onPremNotice makes the compiler reject an implementation that is not a subtype of
   * the notice type it stands for.
   */
  private static <T extends Notice> void bindOnPrem(Binder binder, Class<T> notice, Class<? extends T> onPremNotice)
  {
    // Binds only the key made of the notice type plus the @OnPrem annotation; the unannotated type
    // itself gets no binding from this call.
    binder.bind(Key.get(notice, OnPrem.class)).to(onPremNotice);
  }
}
