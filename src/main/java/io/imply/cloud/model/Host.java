/*
 * Polymorphic JSON contract for a host with an address and an id: the "type" property picks
 * SimpleHost for "simple" or Instance for "instance", and Instance is used when no type is given.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = Instance.class)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "simple", value = SimpleHost.class),
        @JsonSubTypes.Type(name = "instance", value = Instance.class)
})
public interface Host
{

  String getAddress();
  
  String getId();
}
