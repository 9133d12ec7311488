package io.imply.cloud.manager;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.CloudResources;

import java.util.Map;

/**
 * NetworkStackHelper provides methods for retrieving Cloud Stack details. e.g. Cloudformation
 */
public interface NetworkStackHelper
{

  /**
   * Retrieve specific details about the stack resources. This method may be
   * cached to reduce API call rates.
   *
   * @param stackId      The stack identifier
   * @param ignoreCache  {@code Boolean.TRUE} to bypass any cached details,
   *                     otherwise return cached details, if available.
   * @param validateOnly {@code Boolean.TRUE} to only validate the stack using
   *                     the API, otherwise retrieve the stack details and cache.
   * @return the details of the stack it exists otherwise returns {@code null}.
   */
  CloudResources getNetworkStackDetails(String stackId, boolean ignoreCache, boolean validateOnly);

  /**
   * Retrieve specific details about the stack resources. This method may be
   * cached to reduce API call rates.
   *
   * @param stackId      The stack identifier
   * @param ignoreCache  {@code Boolean.TRUE} to bypass any cached details,
   *                     otherwise return cached details, if available.
   * @param validateOnly {@code Boolean.TRUE} to only validate the stack using
   *                     the API, otherwise retrieve the stack details and cache.
   * @param maxAttempts  the maximum number of attempts to validate the stack exists.
   * @return the details of the stack it exists otherwise returns {@code null}.
   */
  CloudResources getNetworkStackDetails(String stackId, boolean ignoreCache, boolean validateOnly, int maxAttempts);

  /**
   * Retrieves stack parameters based on stack name
   * @param stackName Name of the stack
   * @param environment Environment type
   * @param account Account
   * @return Keys and values of the stack parameters
   */
  Map<String, String> getStackParameters(String stackName, String environment, Account account);
}
