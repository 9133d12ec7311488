/*
 * Splits a JDBC connection string into host, port, path, query and a compound protocol. It strips
 * the leading "jdbc:" and parses the rest as a java.net.URI, parsing a second time when the first
 * parse finds no host.
 */
package io.imply.cloud.model;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class JdbcURIParser
{
  public JdbcURIParser(String host, Integer port, String query, String path, String protocol)
  {
    this.host = host;
    this.port = port;
    this.query = query;
    this.path = path;
    this.protocol = protocol;
  }

  private String host;
  private Integer port;
  private String query;
  private String path;
  private String protocol;

  public static JdbcURIParser parse(String jdbcString) throws URISyntaxException
  {
    String connectURINoJDBC = jdbcString.replaceFirst("^jdbc:", "");
    String protocol = "";
    URI uri = new URI(connectURINoJDBC);
    if (uri.getHost() == null) {
      // A compound scheme such as "a:b://host" hides the host; reduce it to its first part and parse again
      String protocolPrefix = connectURINoJDBC.split(":")[0];
      protocol = connectURINoJDBC.split("://")[0];
      String connectURINoProtocol = connectURINoJDBC.replace(protocol, protocolPrefix);
      uri = new URI(connectURINoProtocol);
    }
    // protocol stays empty when the first parse already found a host, and port is -1 when the
    // string names none.
    return JdbcURIParser.builder().host(uri.getHost()).port(uri.getPort())
                        .query(uri.getQuery()).path(uri.getPath()).protocol(protocol).build();
  }
}
