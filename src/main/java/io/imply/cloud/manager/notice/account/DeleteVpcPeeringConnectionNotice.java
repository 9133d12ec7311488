/*
 * Abstract notice on the plain Notice base, bound to the ACCOUNT entity type. It adds no handling
 * or failure states of its own.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;

public abstract class DeleteVpcPeeringConnectionNotice extends Notice
{

  public DeleteVpcPeeringConnectionNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }
}
