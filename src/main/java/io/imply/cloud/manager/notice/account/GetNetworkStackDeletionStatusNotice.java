/*
 * Abstract Notice subclass scoped to ACCOUNT entities. Its constructor forwards the toolbox and
 * entity type, and all handling belongs to subclasses.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;

public abstract class GetNetworkStackDeletionStatusNotice extends Notice
{
  public GetNetworkStackDeletionStatusNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }
}
