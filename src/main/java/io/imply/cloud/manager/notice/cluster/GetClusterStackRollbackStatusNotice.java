/*
 * Abstract cluster notice with no behaviour of its own. Its constructor binds the toolbox and
 * fixes the entity type to CLUSTER.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;

public abstract class GetClusterStackRollbackStatusNotice extends Notice
{
  public GetClusterStackRollbackStatusNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
