/*
 * Jackson serializer that writes a CIDR as the JSON string given by its toString, so it appears as
 * a plain string rather than as an object.
 */
package io.imply.cloud.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.imply.cloud.model.CIDR;

import java.io.IOException;

public class CIDRSerializer extends StdSerializer<CIDR>
{
  private static final long serialVersionUID = -6456880000889593704L;

  public CIDRSerializer()
  {
    // Passes null as the handled type to StdSerializer.
    this(null);
  }

  public CIDRSerializer(Class<CIDR> t)
  {
    super(t);
  }

  @Override
  public void serialize(
      CIDR value,
      JsonGenerator gen,
      SerializerProvider provider
  ) throws IOException
  {
    gen.writeObject(value.toString());
  }
}
