/*
 * Jackson serializer that writes a ComparableVersion as the JSON string from its toString, so a
 * version appears as a plain string rather than as an object with its parts.
 */
package io.imply.cloud.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import io.imply.cloud.model.ComparableVersion;

import java.io.IOException;

public class ComparableVersionSerializer extends StdSerializer<ComparableVersion>
{
  private static final long serialVersionUID = -7618079994371933298L;

  public ComparableVersionSerializer()
  {
    // The no-argument form passes null as the handled type, so StdSerializer gets no declared
    // class.
    this(null);
  }

  public ComparableVersionSerializer(Class<ComparableVersion> t)
  {
    super(t);
  }

  @Override
  public void serialize(
      ComparableVersion value,
      JsonGenerator gen,
      SerializerProvider provider
  ) throws IOException
  {
    gen.writeObject(value.toString());
  }
}
