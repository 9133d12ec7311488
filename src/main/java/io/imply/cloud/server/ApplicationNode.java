package io.imply.cloud.server;

import com.google.common.net.HostAndPort;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import io.imply.cloud.util.ToStringBuilder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This process's identity on the network: its host and the port it serves on (the "servicePort"
 * constant its command binds).
 */
public class ApplicationNode
{
  private final String host;
  private final int port;

  @Inject
  public ApplicationNode(@Named("servicePort") int port)
  {
    this.host = getDefaultHost();
    this.port = port;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public String getHostAndPort()
  {
    return HostAndPort.fromParts(host, port).toString();
  }

  /**
   * Every address of every network interface of this machine.
   */
  public List<String> getAllAddresses()
  {
    try {
      return Collections.list(NetworkInterface.getNetworkInterfaces())
                        .stream()
                        .flatMap(networkInterface -> Collections.list(networkInterface.getInetAddresses()).stream())
                        .map(InetAddress::getHostAddress)
                        .collect(Collectors.toList());
    }
    catch (SocketException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The canonical host name of this machine.
   */
  public static String getDefaultHost()
  {
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("host", host)
        .append("port", port)
        .toString();
  }
}
