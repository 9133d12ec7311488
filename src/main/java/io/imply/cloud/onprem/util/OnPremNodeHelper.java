/*
 * Restarts an on-prem cluster node by queuing a notice rather than acting directly. It loads the
 * cluster's account and lists the nodes known to that account's Grove server. It checks that the
 * address is among them, then queues a ReloadNodeNotice for the cluster's entity state carrying
 * the node's address.
 */
package io.imply.cloud.onprem.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.imply.cloud.grove.GroveClient;
import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.NodeHelper;
import io.imply.cloud.manager.NoticeManager;
import io.imply.cloud.manager.notice.cluster.ReloadNodeNotice;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Optional;

public class OnPremNodeHelper implements NodeHelper, OnPremHelpers
{
  private static final Logger log = new Logger(OnPremNodeHelper.class);

  private final AccountDataManager accountDataManager;
  private final GroveClient groveClient;
  private final NoticeManager noticeManager;
  private final EntityStateDataManager entityStateDataManager;

  @Inject
  public OnPremNodeHelper(
      AccountDataManager accountDataManager,
      GroveClient groveClient,
      NoticeManager noticeManager,
      EntityStateDataManager entityStateDataManager
  )
  {
    this.accountDataManager = accountDataManager;
    this.groveClient = groveClient;
    this.noticeManager = noticeManager;
    this.entityStateDataManager = entityStateDataManager;
  }

  /**
   * Throws IllegalArgumentException when the account has no Grove server and IAE when no listed
   * node has exactly this address; the first matching node is used. The method only queues the
   * notice; it does not restart anything itself.
   */
  @Override
  public void restartNode(Cluster cluster, String address)
  {
    final Account account = accountDataManager.get(cluster.getAccountId());
    Preconditions.checkArgument(
        account.getGroveServer() != null,
        "No [groveServer] configuration found for accountId [%s]",
        account.getAccountId()
    );
    final List<Node> nodes = groveClient.getGroveNodes(account.getGroveServer(), true);
    final Optional<Node> nodeOpt = nodes.stream().filter(x -> address.equals(x.getAddress())).findFirst();
    if (!nodeOpt.isPresent()) {
      throw new IAE("Node [%s] is not online and cannot be restarted", address);
    }
    log.info(
        "Queuing notice to restart node with hostname [%s] address [%s]",
        nodeOpt.get().getHostname(),
        nodeOpt.get().getAddress()
    );
    final Info info = entityStateDataManager.get(cluster);
    // The notice payload holds one entry, "nodeAddress", with the matched node's address.
    noticeManager.queueNotice(
        ReloadNodeNotice.class,
        info,
        ImmutableMap.of("nodeAddress", nodeOpt.get().getAddress()),
        false
    );
  }
}
