/*
 * Pairs an account with its extended info for JSON output: the account's properties are unwrapped
 * into the top level and the info sits under "info".
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

public class AccountWithExtendedInfo
{
  private final Account account;
  private final ExtendedInfo extendedInfo;


  private AccountWithExtendedInfo(Account account, ExtendedInfo extendedInfo)
  {
    this.account = account;
    this.extendedInfo = extendedInfo;
  }

  @JsonProperty("info")
  public ExtendedInfo getExtendedInfo()
  {
    return extendedInfo;
  }

  @JsonUnwrapped
  public Account getAccount()
  {
    return account;
  }


  /**
   * When stripInternalFields is set and info exists, the info is replaced by its
   * stripInternalFields result; a null info stays null either way.
   */
  public static AccountWithExtendedInfo build(Account account, ExtendedInfo extendedInfo, boolean stripInternalFields)
  {
    return new AccountWithExtendedInfo(
        account,
        extendedInfo != null && stripInternalFields ? extendedInfo.stripInternalFields() : extendedInfo
    );
  }
}
