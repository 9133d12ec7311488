/*
 * Abstract notice scoped to accounts. Its constructor only passes the toolbox and the ACCOUNT
 * entity type to Notice, and subclasses supply all handling.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;

public abstract class ConfigureVpcPeeringNotice extends Notice
{
  public ConfigureVpcPeeringNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }
}
