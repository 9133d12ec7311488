/*
 * Immutable JSON value pairing a URI with a second fetch URI and an expiry time; the constructor
 * stores all three as given and each getter returns one unchanged.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import org.joda.time.DateTime;

public class FetchableUploadUri
{
  private final URI uri;
  private final URI fetchUri;
  /**
   * Nothing in this class compares this time with the clock.
   */
  private final DateTime expires;

  @JsonCreator
  public FetchableUploadUri(
      @JsonProperty("uri") URI uri,
      @JsonProperty("fetchUri") URI fetchUri,
      @JsonProperty("expires") DateTime expires
  )
  {
    this.uri = uri;
    this.fetchUri = fetchUri;
    this.expires = expires;
  }

  @JsonProperty
  public URI getUri()
  {
    return uri;
  }

  @JsonProperty
  public URI getFetchUri()
  {
    return fetchUri;
  }

  @JsonProperty
  public DateTime getExpires()
  {
    return expires;
  }
}
