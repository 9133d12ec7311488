/*
 * Wires the on-prem manager into Guice and Jackson. getJacksonModules maps stored type ids to the
 * on-prem account, cluster, info, metadata storage and stage classes. configure binds the two
 * settings objects, the Kubernetes utilities and the set of auth configurators, and the provider
 * method picks a configurator manager by mode. bindToolbox is a separate static step that the
 * caller runs with the application config already read, because the helper implementations it
 * binds depend on Kubernetes mode, and so does whether a cluster operator is bound at all.
 */
package io.imply.cloud.onprem.guice;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import io.imply.cloud.Toolbox;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.configurator.authenticator.AuthConfigurator;
import io.imply.cloud.configurator.authenticator.BasicAuthConfigurator;
import io.imply.cloud.configurator.authenticator.ImplyAuthConfigurator;
import io.imply.cloud.configurator.authenticator.NoopAuthConfigurator;
import io.imply.cloud.guice.ApplicationModule;
import io.imply.cloud.guice.JsonConfigProvider;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.ClusterStackHelper;
import io.imply.cloud.manager.ClusterUpdateHelper;
import io.imply.cloud.manager.InfoRouteManager;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.NetworkStackHelper;
import io.imply.cloud.manager.NodeHelper;
import io.imply.cloud.manager.stage.StageHelper;
import io.imply.cloud.model.metadatastorage.MySqlMetadataStorage;
import io.imply.cloud.model.metadatastorage.PostgreSqlMetadataStorage;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;
import io.imply.cloud.onprem.config.OnPremManagerConfig;
import io.imply.cloud.onprem.configurator.OnPremConfiguratorManager;
import io.imply.cloud.onprem.configurator.OnPremKubernetesConfiguratorManager;
import io.imply.cloud.onprem.manager.OnPremInfoRouteManager;
import io.imply.cloud.onprem.manager.OnPremKubernetesInfoRouteManager;
import io.imply.cloud.onprem.model.OnPremAccount;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.stage.OnPremApplyHelmStage;
import io.imply.cloud.onprem.stage.OnPremApplyKubernetesManifestsStage;
import io.imply.cloud.onprem.stage.OnPremAwaitAgentReplacementStage;
import io.imply.cloud.onprem.stage.OnPremAwaitDataInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitHelmStage;
import io.imply.cloud.onprem.stage.OnPremAwaitKubernetesDeploymentUpdatedStage;
import io.imply.cloud.onprem.stage.OnPremAwaitMasterInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitPodsDeletedStage;
import io.imply.cloud.onprem.stage.OnPremAwaitPodsReadyStage;
import io.imply.cloud.onprem.stage.OnPremAwaitQueryInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremCleanupDataTiersStage;
import io.imply.cloud.onprem.stage.OnPremDeleteKubernetesManifestsStage;
import io.imply.cloud.onprem.stage.OnPremFetchPeonBundleStage;
import io.imply.cloud.onprem.stage.OnPremKubernetesAwaitPeonVersionStage;
import io.imply.cloud.onprem.stage.OnPremKubernetesAwaitPodTerminationStage;
import io.imply.cloud.onprem.stage.OnPremKubernetesEvictPodStage;
import io.imply.cloud.onprem.stage.OnPremStageHelper;
import io.imply.cloud.onprem.stage.OnPremUpdateMasterWorkerVersionLabelStage;
import io.imply.cloud.onprem.stage.creation.OnPremBecomeServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremCheckZooKeeperStage;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.stage.creation.OnPremStopServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremWriteConfigServerRequestPayloadStage;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremClusterStackHelper;
import io.imply.cloud.onprem.util.OnPremClusterUpdateHelper;
import io.imply.cloud.onprem.util.OnPremK8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremKubernetesClusterOperator;
import io.imply.cloud.onprem.util.OnPremKubernetesClusterStackHelper;
import io.imply.cloud.onprem.util.OnPremKubernetesClusterUpdateHelper;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.onprem.util.OnPremNetworkStackHelper;
import io.imply.cloud.onprem.util.OnPremNodeHelper;

import java.util.Collections;
import java.util.List;

/**
 * What both services need on-prem: the on-prem settings, the configurator manager (the
 * Kubernetes one in Kubernetes mode), the auth configurators, and the Jackson names of the
 * on-prem types, so that stored accounts, clusters, infos and pending stages read back as what
 * was written. {@link #bindToolbox} adds the stages' toolbox for the two services.
 */
public class OnPremModule implements ApplicationModule
{
  @Override
  public List<? extends com.fasterxml.jackson.databind.Module> getJacksonModules()
  {
    // The module is named after this class. The account, cluster and info types share the id
    // "onprem", and the two storages use "mysql" and "postgresql"; changing any id stops JSON
    // stored under it from reading back. The stages are registered without a name, so Jackson
    // takes each stage's id from the class itself.
    return ImmutableList.of(
        new SimpleModule(getClass().getSimpleName())
            .registerSubtypes(
                new NamedType(OnPremAccount.class, "onprem"),
                new NamedType(OnPremCluster.class, "onprem"),
                new NamedType(OnPremInfo.class, "onprem"),
                new NamedType(MySqlMetadataStorage.class, "mysql"),
                new NamedType(PostgreSqlMetadataStorage.class, "postgresql"),
                new NamedType(OnPremApplyHelmStage.class),
                new NamedType(OnPremApplyKubernetesManifestsStage.class),
                new NamedType(OnPremAwaitAgentReplacementStage.class),
                new NamedType(OnPremAwaitDataInstancesAvailableStage.class),
                new NamedType(OnPremAwaitHelmStage.class),
                new NamedType(OnPremAwaitKubernetesDeploymentUpdatedStage.class),
                new NamedType(OnPremAwaitMasterInstancesAvailableStage.class),
                new NamedType(OnPremAwaitPodsDeletedStage.class),
                new NamedType(OnPremAwaitPodsReadyStage.class),
                new NamedType(OnPremAwaitQueryInstancesAvailableStage.class),
                new NamedType(OnPremBecomeServicesStage.class),
                new NamedType(OnPremCheckZooKeeperStage.class),
                new NamedType(OnPremCleanupDataTiersStage.class),
                new NamedType(OnPremDeleteKubernetesManifestsStage.class),
                new NamedType(OnPremFetchConfigBundleStage.class),
                new NamedType(OnPremFetchPeonBundleStage.class),
                new NamedType(OnPremKubernetesAwaitPeonVersionStage.class),
                new NamedType(OnPremKubernetesAwaitPodTerminationStage.class),
                new NamedType(OnPremKubernetesEvictPodStage.class),
                new NamedType(OnPremMaybeCreateMetadataDatabaseStage.class),
                new NamedType(OnPremStopServicesStage.class),
                new NamedType(OnPremUpdateMasterWorkerVersionLabelStage.class),
                new NamedType(OnPremWriteConfigServerRequestPayloadStage.class)
            )
    );
  }

  @Override
  public List<? extends com.google.inject.Module> getModuleOverrides()
  {
    // Replaces no bindings of other modules.
    return Collections.emptyList();
  }

  @Override
  public void configure(Binder binder)
  {
    // Each settings class is bound from the properties under its prefix, and the Kubernetes
    // settings are bound in both modes.
    JsonConfigProvider.bind(binder, "onprem", OnPremManagerConfig.class);
    JsonConfigProvider.bind(binder, "onprem.kubernetes", OnPremKubernetesManagerConfig.class);

    // Bound in both modes, in the LazySingleton scope.
    binder.bind(K8sUtilsProvider.class).to(OnPremK8sUtilsProvider.class).in(LazySingleton.class);

    // Multibinder gathers the three into one Set<AuthConfigurator> that callers inject as a whole;
    // other modules can add to the same set.
    final Multibinder<AuthConfigurator> authConfigurators = Multibinder.newSetBinder(binder, AuthConfigurator.class);
    authConfigurators.addBinding().to(BasicAuthConfigurator.class);
    authConfigurators.addBinding().to(ImplyAuthConfigurator.class);
    authConfigurators.addBinding().to(NoopAuthConfigurator.class);
  }

  @Provides
  @ManageLifecycle
  public ConfiguratorManager getConfiguratorManager(ApplicationConfig applicationConfig, Injector injector)
  {
    // The class is looked up through the injector at call time, so only the chosen manager and its
    // dependencies are built, and the other mode's dependencies need not be bound.
    return applicationConfig.isKubernetesMode()
           ? injector.getInstance(OnPremKubernetesConfiguratorManager.class)
           : injector.getInstance(OnPremConfiguratorManager.class);
  }

  /**
   * The toolbox that stored stages are read back with, and the helpers it is built from. Both
   * services read stored stages, so both call this; it is not part of {@link #configure}, as the
   * startup injector installs this module too and lacks what the toolbox is built from.
   */
  public static void bindToolbox(Binder binder, ApplicationConfig applicationConfig)
  {
    // ManagerToolbox and Toolbox are linked to this scoped key, so all three keys resolve to one
    // shared toolbox instance.
    binder.bind(OnPremManagerToolbox.class).in(LazySingleton.class);
    binder.bind(ManagerToolbox.class).to(OnPremManagerToolbox.class);
    binder.bind(Toolbox.class).to(OnPremManagerToolbox.class);
    // Same pattern as the toolbox: StageHelper and OnPremStageHelper share one instance.
    binder.bind(OnPremStageHelper.class).in(LazySingleton.class);
    binder.bind(StageHelper.class).to(OnPremStageHelper.class);
    // Here the scope sits on the interface key, so each injection of NodeHelper reuses one
    // instance. Asking for OnPremNodeHelper directly goes through a separate just-in-time binding
    // unless that class carries its own scope.
    binder.bind(NodeHelper.class).to(OnPremNodeHelper.class).in(LazySingleton.class);
    binder.bind(NetworkStackHelper.class).to(OnPremNetworkStackHelper.class).in(LazySingleton.class);
    // The mode is read once, when the bindings are made, so switching modes needs a new injector.
    if (applicationConfig.isKubernetesMode()) {
      binder.bind(ClusterStackHelper.class).to(OnPremKubernetesClusterStackHelper.class).in(LazySingleton.class);
      binder.bind(ClusterUpdateHelper.class).to(OnPremKubernetesClusterUpdateHelper.class).in(LazySingleton.class);
      binder.bind(InfoRouteManager.class).to(OnPremKubernetesInfoRouteManager.class).in(LazySingleton.class);
      // Only Kubernetes mode binds ClusterOperator in this method.
      binder.bind(ClusterOperator.class).to(OnPremKubernetesClusterOperator.class).in(LazySingleton.class);
    } else {
      // The non-Kubernetes branch binds the same three helper keys to the node-based
      // implementations.
      binder.bind(ClusterStackHelper.class).to(OnPremClusterStackHelper.class).in(LazySingleton.class);
      binder.bind(ClusterUpdateHelper.class).to(OnPremClusterUpdateHelper.class).in(LazySingleton.class);
      binder.bind(InfoRouteManager.class).to(OnPremInfoRouteManager.class).in(LazySingleton.class);
    }
  }
}
