/*
 * Parses "address/prefix" text into an InetAddress and a prefix length checked against the address
 * family, and prints it back with the address in Guava's canonical form.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.net.InetAddresses;

import io.imply.cloud.util.IAE;

import java.net.InetAddress;
import java.util.Objects;

/**
 * An IP address block in CIDR notation, such as "10.0.0.0/16". It is written to JSON as that text
 * (see jackson/CIDRSerializer).
 */
public class CIDR
{
  private final InetAddress address;
  private final int prefixLength;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public CIDR(String cidr)
  {
    final int slash = cidr.indexOf('/');
    if (slash < 0) {
      throw new IAE("[%s] is not in CIDR notation", cidr);
    }
    try {
      this.address = InetAddresses.forString(cidr.substring(0, slash));
      this.prefixLength = Integer.parseInt(cidr.substring(slash + 1));
    }
    catch (IllegalArgumentException e) {
      throw new IAE(e, "[%s] is not in CIDR notation", cidr);
    }
    // The upper bound is the address's bit count: 32 for IPv4, 128 for IPv6.
    if (prefixLength < 0 || prefixLength > address.getAddress().length * 8) {
      throw new IAE("[%s] has an invalid prefix length", cidr);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CIDR that = (CIDR) o;
    return prefixLength == that.prefixLength && address.equals(that.address);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(address, prefixLength);
  }

  @Override
  public String toString()
  {
    return String.format("%s/%d", InetAddresses.toAddrString(address), prefixLength);
  }
}
