/*
 * Feeds the application's Jackson setup with one module that maps a fixed set of stage classes as
 * named subtypes, so polymorphic reads can resolve each concrete stage. It adds no Guice bindings
 * and no overrides, so the Jackson list is its whole effect.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;

import io.imply.cloud.guice.ApplicationModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers stage subtypes with Jackson so that stored stages can be read back as their concrete
 * classes.
 */
public class ManagerStagesModule implements ApplicationModule
{
  public List<? extends com.fasterxml.jackson.databind.Module> getJacksonModules()
  {
    // The module name comes from getClass().getSimpleName(), so a subclass would carry its own
    // name rather than this one.
    return ImmutableList.of(
        new SimpleModule(getClass().getSimpleName())
            .registerSubtypes(
                new NamedType(SetConfigServerClusterVersionStage.class),
                new NamedType(EnableMiddleManagerStage.class),
                new NamedType(DisableMiddleManagerStage.class),
                new NamedType(ModifyCoordinatorDynamicConfigurationStage.class),
                new NamedType(ModifyLoadRuleConfigurationStage.class),
                new NamedType(RemapLoadRulesStage.class),
                new NamedType(ModifyCoordinatorDynamicConfigurationWithDetectedMasterStage.class),
                new NamedType(AwaitMiddleManagerIdleStage.class),
                new NamedType(AwaitMiddleManagerTaskStatusStage.class),
                new NamedType(AwaitSegmentsAvailableStage.class),
                new NamedType(AwaitCloneSegmentsAvailableStage.class),
                new NamedType(AwaitAgentReplacementStage.class),
                new NamedType(TryAwaitSegmentsAvailableStage.class),
                new NamedType(ModifyOverlordDynamicConfigurationWithDetectedMasterStage.class),
                new NamedType(ModifyAutoCompactionDynamicConfigurationWithDetectedMasterStage.class),
                new NamedType(AwaitSegmentsAvailableWithDetectedMasterStage.class),
                new NamedType(RolloverStreamingTasksOnMiddleManagerStage.class),
                new NamedType(ModifyCompactionDynamicConfigStage.class),
                new NamedType(ModifyPeonDynamicConfigurationStage.class)
            )
    );
  }

  /**
   * Collections.emptyList() is immutable, so callers cannot add overrides to the returned list.
   */
  public List<? extends com.google.inject.Module> getModuleOverrides()
  {
    // Contributes no Guice overrides.
    return Collections.emptyList();
  }

  /**
   * Binds nothing. This module only supplies the Jackson subtypes.
   */
  public void configure(Binder binder)
  {
  }
}
