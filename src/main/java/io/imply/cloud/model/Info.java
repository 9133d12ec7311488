/*
 * Holds the state and metadata of one managed entity in final fields, and Jackson reads and writes
 * it as JSON. The nested Builder creates, copies and merges these values. builder() or cloner()
 * starts a builder. withInfo copies an existing Info's non-null fields, and in merge mode it
 * combines the context maps and update states instead of replacing them. build() puts the request,
 * span and requester ids into the context map and then calls the constructor. removeClearedFields
 * turns sentinel values into nulls, and stripInternalFields drops internal fields and converts
 * states to their external form for output.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.imply.cloud.Constants;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Null fields are left out of the JSON output, and the type name is written and read under the
 * JSON property type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public class Info
{
  protected final String key;
  protected final String entityId;
  protected final EntityType entityType;
  protected final State desiredState;
  protected final State state;
  protected final DateTime lastModified;
  protected final DateTime lastStateChange;
  protected final List<UpdateDetails> availableUpdateTypes;
  /**
   * Free-form string map that also stores the ids read by getRequestId, getParentSpanId, getSpanId
   * and getRequesterId, each under its own name as the key.
   */
  protected final Map<String, String> context;
  protected final Integer proposedClusterVersion;
  protected final Integer deployedClusterVersion;
  protected final Integer proposedClusterNodesVersion;
  protected final Integer deployedClusterNodesVersion;
  protected final Integer configServerClusterVersion;
  protected final UpdateType updateType;
  protected final Integer maxSurgeCount;
  protected final DateTime frequentStatusRefreshUntil;
  protected final UpdateState updateState;
  protected final DateTime lastInstanceHealthCheck;
  protected final Boolean mockEntity;
  protected final DateTime notificationCutoff;
  protected final List<State> transitionStateChain;

  // Flags steering how the builder merges this info into an existing one.
  protected final Boolean clearExistingContextOnMerge;
  /**
   * An Info made by the Builder always has true or false here, because the builder holds these
   * flags as primitives; only JSON input without them leaves them null.
   */
  protected final Boolean clearExistingUpdateState;

  /**
   * Used by Jackson when reading JSON and by Builder.build; any argument may be null.
   */
  @JsonCreator
  public Info(
      @JsonProperty("key") String key,
      @JsonProperty("entityId") String entityId,
      @JsonProperty("entityType") EntityType entityType,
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
    this.key = key;
    this.entityId = entityId;
    this.entityType = entityType;
    this.desiredState = desiredState;
    this.state = state;
    this.lastModified = lastModified;
    this.lastStateChange = lastStateChange;
    // Copied so that later changes to the caller's list don't show in this object; a null list
    // stays null.
    this.availableUpdateTypes = availableUpdateTypes != null ? new ArrayList<>(availableUpdateTypes) : null;
    // Unlike the two lists, the map is stored as the same instance that was passed in.
    this.context = context;
    this.proposedClusterVersion = proposedClusterVersion;
    this.deployedClusterVersion = deployedClusterVersion;
    this.proposedClusterNodesVersion = proposedClusterNodesVersion;
    this.deployedClusterNodesVersion = deployedClusterNodesVersion;
    this.configServerClusterVersion = configServerClusterVersion;
    this.updateType = updateType;
    this.frequentStatusRefreshUntil = frequentStatusRefreshUntil;
    this.updateState = updateState;
    this.lastInstanceHealthCheck = lastInstanceHealthCheck;
    this.mockEntity = mockEntity;
    this.notificationCutoff = notificationCutoff;
    this.clearExistingContextOnMerge = clearExistingContextOnMerge;
    this.clearExistingUpdateState = clearExistingUpdateState;
    this.transitionStateChain = transitionStateChain != null ? new ArrayList<>(transitionStateChain) : null;
    this.maxSurgeCount = maxSurgeCount;
  }

  @JsonProperty
  public String getKey()
  {
    return key;
  }

  @JsonProperty
  public String getEntityId()
  {
    return entityId;
  }

  @JsonProperty
  public EntityType getEntityType()
  {
    return entityType;
  }

  @JsonProperty
  public State getDesiredState()
  {
    return desiredState;
  }

  @JsonProperty
  public State getState()
  {
    return state;
  }

  @JsonProperty
  public DateTime getLastModified()
  {
    return lastModified;
  }

  @JsonProperty
  public DateTime getLastStateChange()
  {
    return lastStateChange;
  }

  @JsonProperty
  public List<UpdateDetails> getAvailableUpdateTypes()
  {
    return availableUpdateTypes;
  }

  @JsonProperty
  public Map<String, String> getContext()
  {
    return context;
  }

  @JsonProperty
  public Integer getProposedClusterVersion()
  {
    return proposedClusterVersion;
  }

  @JsonProperty
  public Integer getDeployedClusterVersion()
  {
    return deployedClusterVersion;
  }

  @JsonProperty
  public Integer getProposedClusterNodesVersion()
  {
    return proposedClusterNodesVersion;
  }

  @JsonProperty
  public Integer getDeployedClusterNodesVersion()
  {
    return deployedClusterNodesVersion;
  }

  @JsonProperty
  public Integer getConfigServerClusterVersion()
  {
    return configServerClusterVersion;
  }

  @JsonProperty
  public UpdateType getUpdateType()
  {
    return updateType;
  }

  @JsonProperty
  public DateTime getFrequentStatusRefreshUntil()
  {
    return frequentStatusRefreshUntil;
  }

  @JsonProperty
  public UpdateState getUpdateState()
  {
    return updateState;
  }

  @JsonProperty
  public DateTime getLastInstanceHealthCheck()
  {
    return lastInstanceHealthCheck;
  }

  /**
   * The explicit name keeps the JSON property as mockEntity, matching the constructor parameter.
   */
  @JsonProperty("mockEntity")
  public Boolean isMockEntity()
  {
    return mockEntity;
  }

  @JsonProperty
  public DateTime getNotificationCutoff()
  {
    return notificationCutoff;
  }

  /**
   * Read by Builder.withInfo in merge mode: TRUE makes this info's context replace the builder's
   * instead of being merged into it.
   */
  public Boolean isClearExistingContextOnMerge()
  {
    return clearExistingContextOnMerge;
  }

  /**
   * Read by Builder.withInfo in merge mode: TRUE makes this info's update state replace the
   * builder's instead of going through UpdateState.merge.
   */
  public Boolean isClearExistingUpdateState()
  {
    return clearExistingUpdateState;
  }

  @JsonProperty
  public List<State> getTransitionStateChain()
  {
    return transitionStateChain;
  }

  @JsonProperty
  public Integer getMaxSurgeCount()
  {
    return maxSurgeCount;
  }

  /**
   * Looked up in the context map, where Builder.build stores any id given through withRequestId or
   * withThreadLocalContext; null when there is no map or no such key.
   */
  public String getRequestId()
  {
    return context == null ? null : context.get("requestId");
  }

  /**
   * Same lookup as getRequestId, under the key parentSpanId.
   */
  public String getParentSpanId()
  {
    return context == null ? null : context.get("parentSpanId");
  }

  /**
   * Same lookup as getRequestId, under the key spanId.
   */
  public String getSpanId()
  {
    return context == null ? null : context.get("spanId");
  }

  /**
   * Same lookup as getRequestId, under the key requesterId, which withThreadLocalContext fills
   * from the principal.
   */
  public String getRequesterId()
  {
    return context == null ? null : context.get("requesterId");
  }

  /**
   * Returns false at this level; the method is public and non-final, so a subclass can override
   * it.
   */
  public boolean hasNetworkStack()
  {
    return false;
  }

  /**
   * Returns null at this level; like hasNetworkStack, a subclass can override it.
   */
  public Class<? extends Annotation> getAnnotatedType()
  {
    return null;
  }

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
        .append("transitionStateChain", transitionStateChain)
        .append("maxSurgeCount", maxSurgeCount)
        .toString();
  }

  /**
   * Starts a builder preloaded by a non-merge withInfo, so every non-null field is copied, the
   * clear flags included; build() on it gives a new Info with the same values.
   */
  public Builder cloner()
  {
    return builder().withInfo(this);
  }

  public static Builder builder()
  {
    // The builder is raw, so its with methods return Builder and build() returns Info.
    return new Builder<>();
  }

  /**
   * Mutable, chainable staging area for Info values. Subclass is the concrete builder type that
   * every with method returns, so chains keep a subclass's extra methods, and TypeToBuild is the
   * type build() returns.
   */
  public static class Builder<Subclass extends Builder, TypeToBuild extends Info>
  {
    protected String key;
    protected String entityId;
    protected EntityType entityType;
    protected State desiredState;
    protected State state;
    protected DateTime lastModified;
    protected DateTime lastStateChange;
    protected List<UpdateDetails> availableUpdateTypes;
    protected Map<String, String> context;
    protected Integer proposedClusterVersion;
    protected Integer deployedClusterVersion;
    protected Integer proposedClusterNodesVersion;
    protected Integer deployedClusterNodesVersion;
    protected Integer configServerClusterVersion;
    protected UpdateType updateType;
    protected DateTime frequentStatusRefreshUntil;
    protected UpdateState updateState;
    protected DateTime lastInstanceHealthCheck;
    protected Boolean mockEntity;
    protected DateTime notificationCutoff;
    /**
     * Primitive and false by default, so the flags are never null in what build() produces.
     */
    protected boolean clearExistingContextOnMerge = false;
    protected boolean clearExistingUpdateState = false;
    protected List<State> transitionStateChain;
    /**
     * These four ids are held apart from context and written into it only by build(), so they
     * override same-named entries already in the map.
     */
    protected String requestId;
    protected String parentSpanId;
    protected String spanId;
    protected String requesterId;
    protected Integer maxSurgeCount;

    protected Builder()
    {
    }

    /**
     * Unchecked cast that lets each with method return the concrete builder type; it holds only
     * while a subclass passes its own type as Subclass.
     */
    protected final Subclass getSubclass()
    {
      return (Subclass) this;
    }

    /**
     * setContext runs before the constructor so the ids held in the builder's own fields reach the
     * context map; the cast to TypeToBuild is unchecked.
     */
    public TypeToBuild build()
    {
      setContext();
      return (TypeToBuild) new Info(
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

    protected void setContext()
    {
      // Creating a missing map here gives the ids a place to go, and it is why an Info from
      // build() never has a null context.
      if (context == null) {
        context = new HashMap<>();
      }
      // Example: context {requestId=a, x=1} with withRequestId("b") and no other ids becomes
      // {requestId=b, x=1}; a null id leaves any existing entry under its key alone.
      if (requestId != null) {
        context.put("requestId", requestId);
      }
      if (parentSpanId != null) {
        context.put("parentSpanId", parentSpanId);
      }
      if (spanId != null) {
        context.put("spanId", spanId);
      }
      if (requesterId != null) {
        context.put("requesterId", requesterId);
      }
    }

    /**
     * Copy mode, the form cloner uses.
     */
    public Subclass withInfo(Info info)
    {
      return withInfo(info, false);
    }

    /**
     * Copies each non-null field of info over the builder's value, so a null field in info never
     * clears anything here; a null info changes nothing. Only context, updateState and the two
     * clear flags behave differently in merge mode; every other field is copied the same way in
     * both modes.
     */
    public Subclass withInfo(Info info, boolean merge)
    {
      if (info == null) {
        return getSubclass();
      }
      if (info.key != null) {
        key = info.key;
      }
      if (info.entityId != null) {
        entityId = info.entityId;
      }
      if (info.entityType != null) {
        entityType = info.entityType;
      }
      if (info.desiredState != null) {
        desiredState = info.desiredState;
      }
      if (info.state != null) {
        state = info.state;
      }
      if (info.lastModified != null) {
        lastModified = info.lastModified;
      }
      if (info.lastStateChange != null) {
        lastStateChange = info.lastStateChange;
      }
      if (info.availableUpdateTypes != null) {
        availableUpdateTypes = info.availableUpdateTypes;
      }
      // In merge mode a clear flag that is null (as in an info read from JSON, which leaves the
      // flags out) counts as false.
      if (merge) {
        // Example: builder context {a=1, b=2} and info context {b=3} merge to {a=1, b=3}, because
        // info's entries are put last; with info's clear flag TRUE the result is just {b=3}, or
        // null when info has no context.
        if (Boolean.TRUE.equals(info.clearExistingContextOnMerge)) {
          context = info.context;
        } else {
          // The entries go into a copy, so the map held by an earlier Info or passed to
          // withContext is left as it was.
          context = context == null ? new HashMap<>() : new HashMap<>(context);
          if (info.context != null) {
            context.putAll(info.context);
          }
        }
      } else if (info.context != null) {
        // Copy mode replaces the whole map instead of merging, and the builder then holds the same
        // map instance as info.
        context = info.context;
      }
      if (info.proposedClusterVersion != null) {
        proposedClusterVersion = info.proposedClusterVersion;
      }
      if (info.deployedClusterVersion != null) {
        deployedClusterVersion = info.deployedClusterVersion;
      }
      if (info.proposedClusterNodesVersion != null) {
        proposedClusterNodesVersion = info.proposedClusterNodesVersion;
      }
      if (info.deployedClusterNodesVersion != null) {
        deployedClusterNodesVersion = info.deployedClusterNodesVersion;
      }
      if (info.configServerClusterVersion != null) {
        configServerClusterVersion = info.configServerClusterVersion;
      }
      if (info.updateType != null) {
        updateType = info.updateType;
      }
      if (info.maxSurgeCount != null) {
        maxSurgeCount = info.maxSurgeCount;
      }
      if (info.frequentStatusRefreshUntil != null) {
        frequentStatusRefreshUntil = info.frequentStatusRefreshUntil;
      }
      // In merge mode the builder's update state is combined with info's through UpdateState.merge
      // unless info asks to clear it; if info asks to clear, or the builder has none, info's
      // update state replaces it even when that is null.
      if (merge) {
        updateState = (updateState != null && !Boolean.TRUE.equals(info.clearExistingUpdateState))
                      ? updateState.merge(info.updateState)
                      : info.updateState;
      } else if (info.updateState != null) {
        updateState = info.updateState;
      }
      if (info.lastInstanceHealthCheck != null) {
        lastInstanceHealthCheck = info.lastInstanceHealthCheck;
      }
      if (info.mockEntity != null) {
        mockEntity = info.mockEntity;
      }
      if (info.notificationCutoff != null) {
        notificationCutoff = info.notificationCutoff;
      }
      if (info.transitionStateChain != null) {
        transitionStateChain = info.transitionStateChain;
      }
      // The clear flags are copied only in copy mode, so an info passed for merging steers that
      // one merge without setting the flags on the Info being built.
      if (!merge && info.clearExistingContextOnMerge != null) {
        clearExistingContextOnMerge = info.clearExistingContextOnMerge;
      }
      if (!merge && info.clearExistingUpdateState != null) {
        clearExistingUpdateState = info.clearExistingUpdateState;
      }
      return getSubclass();
    }

    public Subclass withKey(String key)
    {
      this.key = key;
      return getSubclass();
    }

    public Subclass withEntityId(String entityId)
    {
      this.entityId = entityId;
      return getSubclass();
    }

    public Subclass withEntityType(EntityType entityType)
    {
      this.entityType = entityType;
      return getSubclass();
    }

    public Subclass withDesiredState(State desiredState)
    {
      this.desiredState = desiredState;
      return getSubclass();
    }

    public Subclass withState(State state)
    {
      this.state = state;
      return getSubclass();
    }

    public Subclass withLastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return getSubclass();
    }

    public Subclass withLastStateChange(DateTime lastStateChange)
    {
      this.lastStateChange = lastStateChange;
      return getSubclass();
    }

    public Subclass withAvailableUpdateTypes(List<UpdateDetails> availableUpdateTypes)
    {
      // Stored as given; the Info constructor copies the list at build time.
      this.availableUpdateTypes = availableUpdateTypes;
      return getSubclass();
    }

    /**
     * Replaces the whole map; ids set through withRequestId and the like are still added to it by
     * build().
     */
    public Subclass withContext(Map<String, String> context)
    {
      this.context = context;
      return getSubclass();
    }

    public Subclass withRequestId(String requestId)
    {
      this.requestId = requestId;
      return getSubclass();
    }

    public Subclass withParentSpanId(String parentSpanId)
    {
      this.parentSpanId = parentSpanId;
      return getSubclass();
    }

    public Subclass withSpanId(String spanId)
    {
      this.spanId = spanId;
      return getSubclass();
    }

    public Subclass withRequesterId(String requesterId)
    {
      this.requesterId = requesterId;
      return getSubclass();
    }

    /**
     * Takes the current thread's ids and user context and overwrites any values set before, with
     * null where the thread has none. requesterId comes from the principal's detailed user id, or
     * is null without a principal. A later withContext replaces the map but keeps these ids.
     */
    public Subclass withThreadLocalContext()
    {
      requestId = ThreadLocalContext.getRequestId();
      parentSpanId = ThreadLocalContext.getParentSpanId();
      spanId = ThreadLocalContext.getSpanId();
      requesterId = ThreadLocalContext.getPrincipal() != null ? ThreadLocalContext.getPrincipal().getDetailedUserId() : null;
      context = ThreadLocalContext.getUserContext();
      return getSubclass();
    }

    public Subclass withProposedClusterVersion(Integer proposedClusterVersion)
    {
      this.proposedClusterVersion = proposedClusterVersion;
      return getSubclass();
    }

    public Subclass withDeployedClusterVersion(Integer deployedClusterVersion)
    {
      this.deployedClusterVersion = deployedClusterVersion;
      return getSubclass();
    }

    public Subclass withProposedClusterNodesVersion(Integer proposedClusterNodesVersion)
    {
      this.proposedClusterNodesVersion = proposedClusterNodesVersion;
      return getSubclass();
    }

    public Subclass withDeployedClusterNodesVersion(Integer deployedClusterNodesVersion)
    {
      this.deployedClusterNodesVersion = deployedClusterNodesVersion;
      return getSubclass();
    }

    public Subclass withConfigServerClusterVersion(Integer configServerClusterVersion)
    {
      this.configServerClusterVersion = configServerClusterVersion;
      return getSubclass();
    }

    public Subclass withUpdateType(UpdateType updateType)
    {
      this.updateType = updateType;
      return getSubclass();
    }

    public Subclass withFrequentStatusRefreshUntil(DateTime frequentStatusRefreshUntil)
    {
      this.frequentStatusRefreshUntil = frequentStatusRefreshUntil;
      return getSubclass();
    }

    public Subclass withUpdateState(UpdateState updateState)
    {
      this.updateState = updateState;
      return getSubclass();
    }

    public Subclass withLastInstanceHealthCheck(DateTime lastInstanceHealthCheck)
    {
      this.lastInstanceHealthCheck = lastInstanceHealthCheck;
      return getSubclass();
    }

    public Subclass withMockEntity(Boolean mockEntity)
    {
      this.mockEntity = mockEntity;
      return getSubclass();
    }

    public Subclass withNotificationCutoff(DateTime notificationCutoff)
    {
      this.notificationCutoff = notificationCutoff;
      return getSubclass();
    }

    public Subclass withTransitionStateChain(List<State> transitionStateChain)
    {
      this.transitionStateChain = transitionStateChain;
      return getSubclass();
    }

    public Subclass withMaxSurgeCount(Integer maxSurgeCount)
    {
      this.maxSurgeCount = maxSurgeCount;
      return getSubclass();
    }

    /**
     * Sets the flag only on the Info to be built; it takes effect when that Info is later passed
     * to withInfo with merge true.
     */
    public Subclass clearExistingContext()
    {
      clearExistingContextOnMerge = true;
      return getSubclass();
    }

    /**
     * Like clearExistingContext, it only marks the built Info; the update state is replaced when
     * that Info is merged into another builder.
     */
    public Subclass clearExistingUpdateState()
    {
      clearExistingUpdateState = true;
      return getSubclass();
    }

    /**
     * Turns sentinel values into null: the empty string for key and entityId, State.CLEAR_FIELD
     * for both states, Constants.CLEAR_FIELD_INT for the five version numbers, and
     * UpdateType.NOT_SET. withInfo skips null fields, so a sentinel can survive a copy or merge,
     * and this step then makes that field null. The other fields are not checked.
     */
    public Subclass removeClearedFields()
    {
      if ("".equals(key)) {
        key = null;
      }
      if ("".equals(entityId)) {
        entityId = null;
      }
      if (State.CLEAR_FIELD.equals(desiredState)) {
        desiredState = null;
      }
      if (State.CLEAR_FIELD.equals(state)) {
        state = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(proposedClusterVersion)) {
        proposedClusterVersion = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(deployedClusterVersion)) {
        deployedClusterVersion = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(proposedClusterNodesVersion)) {
        proposedClusterNodesVersion = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(deployedClusterNodesVersion)) {
        deployedClusterNodesVersion = null;
      }
      if (Constants.CLEAR_FIELD_INT.equals(configServerClusterVersion)) {
        configServerClusterVersion = null;
      }
      if (UpdateType.NOT_SET.equals(updateType)) {
        updateType = null;
      }
      // A present update state is passed through its own removeClearedFields, which decides what
      // it drops.
      if (updateState != null) {
        updateState = updateState.removeClearedFields();
      }
      return getSubclass();
    }

    /**
     * Drops key, entityId, entityType, lastModified, context and notificationCutoff, converts both
     * states to external ones and strips the update state; versions, flags and the other fields
     * stay. build() still creates a new context map, so the built context is empty or holds only
     * ids set through withRequestId and the like.
     */
    public Subclass stripInternalFields()
    {
      key = null;
      entityId = null;
      entityType = null;
      // updateType is kept only while the entity appears externally as UPDATING, and it is dropped
      // if either state is null. This check runs before useExternalState, so it maps the original
      // state against the original desiredState.
      if (state == null ||
          desiredState == null ||
          !State.UPDATING.equals(state.getExternalState(desiredState))) {
        updateType = null;
      }
      useExternalState();
      lastModified = null;
      context = null;
      if (updateState != null) {
        updateState = updateState.stripInternalFields();
      }
      notificationCutoff = null;

      return getSubclass();
    }

    /**
     * state is converted first, against the desiredState that is not yet converted; swapping the
     * two steps would map state against an already external desiredState. A null desiredState is
     * passed to state's conversion as it is.
     */
    public Subclass useExternalState()
    {
      if (state != null) {
        state = state.getExternalState(desiredState);
      }
      if (desiredState != null) {
        // desiredState is converted using itself as the argument.
        desiredState = desiredState.getExternalState(desiredState);
      }
      return getSubclass();
    }
  }
}
