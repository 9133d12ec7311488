/*
 * Lists the grove nodes reachable through an account's grove server, with optional filters. Nodes
 * are fetched from the grove client, and this manager's own host is dropped unless
 * includeSelfAsAgent is set. The remaining nodes are augmented with cluster data through
 * GroveAgentUtil, then filtered by unusedOnly and showUnmodifiable and returned under the "nodes"
 * key. Only the ONPREM platform accepts it, and non-leader nodes may serve it.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.grove.GroveAgentUtil;
import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Platform;
import io.imply.cloud.server.ApplicationNode;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Describes the grove nodes of an account, optionally only the unused ones
 */
public class DescribeAccountResourcesAction extends AccountAuthenticatedAction
{
  private static final Logger log = new Logger(DescribeAccountResourcesAction.class);

  private final String accountId;
  /**
   * Both flags are false when absent. By default, then, availability is not filtered but
   * unmodifiable nodes are hidden.
   */
  private final boolean unusedOnly;
  private final boolean showUnmodifiable;

  @JsonCreator
  public DescribeAccountResourcesAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("unusedOnly") Boolean unusedOnly,
      @JsonProperty("showUnmodifiable") Boolean showUnmodifiable,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    this.accountId = getOnPremAccountIdIfNull(accountId);
    this.unusedOnly = BooleanUtils.isTrue(unusedOnly);
    this.showUnmodifiable = BooleanUtils.isTrue(showUnmodifiable);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(accountId != null, "[accountId] required");
    final Account account = getToolbox().getAccountDataManager().get(accountId);

    handleMagicTags(account, getContext());

    // Without a configured grove server, the request fails with the account id in the message
    // before any grove call is made.
    Preconditions.checkArgument(account.getGroveServer() != null, "No [groveServer] configuration found for accountId [%s]", accountId);
    List<Node> nodes = getToolbox().getGroveClient().getGroveNodes(account.getGroveServer(), true);

    if (!getToolbox().getManagerConfig().isIncludeSelfAsAgent()) {
      // The exclusions cover every address of this node, its host name and the default host. A
      // node is dropped if either its address or its host name appears in the list.
      List<String> hostnameAndAddressExclusions = new ArrayList<>(getToolbox().getApplicationNode().getAllAddresses());
      hostnameAndAddressExclusions.add(getToolbox().getApplicationNode().getHost());
      hostnameAndAddressExclusions.add(ApplicationNode.getDefaultHost());

      log.debug("Excluding hosts from list of available nodes: %s", hostnameAndAddressExclusions);
      nodes = nodes.stream()
                   .filter(x -> !hostnameAndAddressExclusions.contains(x.getAddress()) &&
                                !hostnameAndAddressExclusions.contains(x.getHostname()))
                   .collect(Collectors.toList());
    }

    // Augmentation runs on the already self-filtered list, so excluded hosts are never passed to
    // it.
    nodes = GroveAgentUtil.augmentNodesWithClusterInfo(
        getToolbox().getClusterDataManager(),
        getToolbox().getEntityStateDataManager(),
        getToolbox().getClusterNodesHelper(),
        nodes
    );

    Stream<Node> nodesStream = nodes.stream();
    if (unusedOnly) {
      // A null availability is treated as not available, so nodes of unknown availability are
      // dropped when unusedOnly is set.
      nodesStream = nodesStream.filter(x -> x.isAvailable() != null && x.isAvailable());
    }
    if (!showUnmodifiable) {
      // With showUnmodifiable false, only nodes reporting isModifiable true remain.
      nodesStream = nodesStream.filter(Node::isModifiable);
    }

    return ImmutableMap.of("nodes", nodesStream.collect(Collectors.toList()));
  }


  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    return true;
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.ONPREM);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }
}
