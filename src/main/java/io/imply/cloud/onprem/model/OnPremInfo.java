/*
 * Holds on-prem entity status: desired and actual state, proposed, deployed and config-server
 * versions, update tracking and health-check times, read and written as JSON with nulls omitted.
 * Jackson creates instances through the annotated constructor, and code creates them through the
 * nested Builder, whose build() calls setContext() before constructing. cloner() copies an
 * existing instance by loading it into a new builder with withInfo. getAnnotatedType ties this
 * info type to the OnPrem annotation from the on-prem Guice package.
 */
package io.imply.cloud.onprem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.onprem.guice.OnPrem;
import io.imply.cloud.util.ToStringBuilder;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Entity info for on-prem entities.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremInfo extends Info
{
  /**
   * Each of the 24 JSON properties is passed unchanged to Info, so all field handling lives in the
   * parent.
   */
  @JsonCreator
  @VisibleForTesting
  OnPremInfo(
      @JsonProperty("key") String key,
      @JsonProperty("entityId") String entityId,
      @JsonProperty("entityType") EntityType entityType, // Which type of entity this instance is
      @JsonProperty("desiredState") State desiredState,
      @JsonProperty("state") State state,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("lastStateChange") DateTime lastStateChange,
      @JsonProperty("availableUpdateTypes") List<UpdateDetails> availableUpdateTypes,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("proposedClusterVersion") Integer proposedClusterVersion,
      @JsonProperty("deployedClusterVersion") Integer deployedClusterVersion,
      @JsonProperty("proposedClusterNodesVersion") Integer proposedClusterNodesVersion,
      @JsonProperty("deployedClusterNodesVersion") Integer deployedClusterNodesVersion,
      @JsonProperty("configServerClusterVersion") Integer configServerClusterVersion,
      @JsonProperty("updateType") UpdateType updateType,
      @JsonProperty("frequentStatusRefreshUntil") DateTime frequentStatusRefreshUntil,
      @JsonProperty("updateState") UpdateState updateState,
      @JsonProperty("lastInstanceHealthCheck") DateTime lastInstanceHealthCheck,
      @JsonProperty("mockEntity") Boolean mockEntity,
      @JsonProperty("notificationCutoff") DateTime notificationCutoff,
      @JsonProperty("clearExistingContextOnMerge") Boolean clearExistingContextOnMerge,
      @JsonProperty("clearExistingUpdateState") Boolean clearExistingUpdateState,
      @JsonProperty("transitionStateChain") List<State> transitionStateChain,
      @JsonProperty("maxSurgeCount") Integer maxSurgeCount
  )
  {
    super(
        key,
        entityId,
        entityType,
        desiredState,
        state,
        lastModified,
        lastStateChange,
        availableUpdateTypes,
        context,
        proposedClusterVersion,
        deployedClusterVersion,
        proposedClusterNodesVersion,
        deployedClusterNodesVersion,
        configServerClusterVersion,
        updateType,
        frequentStatusRefreshUntil,
        updateState,
        lastInstanceHealthCheck,
        mockEntity,
        notificationCutoff,
        clearExistingContextOnMerge,
        clearExistingUpdateState,
        transitionStateChain,
        maxSurgeCount
    );
  }

  /**
   * Returns the OnPrem annotation class for this info type.
   */
  public Class<? extends Annotation> getAnnotatedType()
  {
    return OnPrem.class;
  }

  /**
   * Prints 22 fields; transitionStateChain and maxSurgeCount are not included in the output.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("key", key)
        .append("entityId", entityId)
        .append("entityType", entityType)
        .append("desiredState", desiredState)
        .append("state", state)
        .append("lastModified", lastModified)
        .append("lastStateChange", lastStateChange)
        .append("availableUpdateTypes", availableUpdateTypes)
        .append("context", context)
        .append("proposedClusterVersion", proposedClusterVersion)
        .append("deployedClusterVersion", deployedClusterVersion)
        .append("proposedClusterNodesVersion", proposedClusterNodesVersion)
        .append("deployedClusterNodesVersion", deployedClusterNodesVersion)
        .append("configServerClusterVersion", configServerClusterVersion)
        .append("updateType", updateType)
        .append("frequentStatusRefreshUntil", frequentStatusRefreshUntil)
        .append("updateState", updateState)
        .append("lastInstanceHealthCheck", lastInstanceHealthCheck)
        .append("mockEntity", mockEntity)
        .append("notificationCutoff", notificationCutoff)
        .append("clearExistingContextOnMerge", clearExistingContextOnMerge)
        .append("clearExistingUpdateState", clearExistingUpdateState)
        .toString();
  }

  // Cloner stuff

  @Override
  public Builder cloner()
  {
    // Copies by loading this instance into a fresh builder through the parent's withInfo, so the
    // copy's type is OnPremInfo.
    return builder().withInfo(this);
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * The private constructor means builder() is the only way to get one.
   */
  public static class Builder extends Info.Builder<Builder, OnPremInfo>
  {
    private Builder()
    {
    }

    @Override
    public OnPremInfo build()
    {
      // Runs setContext() on the builder's own state first, so whatever it does to the context is
      // in place before the context is handed to the constructor.
      setContext();

      return new OnPremInfo(
          key,
          entityId,
          entityType,
          desiredState,
          state,
          lastModified,
          lastStateChange,
          availableUpdateTypes,
          context,
          proposedClusterVersion,
          deployedClusterVersion,
          proposedClusterNodesVersion,
          deployedClusterNodesVersion,
          configServerClusterVersion,
          updateType,
          frequentStatusRefreshUntil,
          updateState,
          lastInstanceHealthCheck,
          mockEntity,
          notificationCutoff,
          clearExistingContextOnMerge,
          clearExistingUpdateState,
          transitionStateChain,
          maxSurgeCount
      );
    }

    /**
     * Calls the parent and returns this, so the chain keeps the OnPremInfo Builder type instead of
     * the parent's.
     */
    @Override
    public Builder withInfo(Info that, boolean noDefaults)
    {
      super.withInfo(that, noDefaults);
      return this;
    }

    /**
     * Same chaining pattern: the parent's removeClearedFields runs on this builder, and the
     * override only fixes the return type.
     */
    @Override
    public Builder removeClearedFields()
    {
      super.removeClearedFields();
      return this;
    }

    /**
     * Same chaining pattern for stripInternalFields: the parent does the work, and returning this
     * keeps build() typed as OnPremInfo.
     */
    @Override
    public Builder stripInternalFields()
    {
      super.stripInternalFields();
      return this;
    }
  }
}
