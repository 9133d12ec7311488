/*
 * Checks PolyBind choices: the property source.type picks which option binding serves Source,
 * "http" applies when the property is unset, and an unknown name fails with ProvisionException
 * naming the choice in brackets.
 */
package io.imply.cloud.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;
import com.google.inject.util.Modules;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class PolyBindTest
{
  public interface Source
  {
  }

  public static class HttpSource implements Source
  {
  }

  public static class FileSource implements Source
  {
  }

  /**
   * The varargs make the choice optional: with none, source.type stays unset and the default
   * applies. Only the first element is used.
   */
  private static Source getSource(String... choice)
  {
    final Properties properties = new Properties();
    if (choice.length > 0) {
      properties.setProperty("source.type", choice[0]);
    }
    final Injector injector = Guice.createInjector(
        Modules.override(GuiceInjectors.makeStartupModules()).with(binder -> binder.bind(Properties.class).toInstance(properties)),
        binder -> {
          PolyBind.createChoiceWithDefault(binder, "source.type", Key.get(Source.class), "http");
          // Both options are added under the same Source key, so either name resolves through the
          // one choice.
          PolyBind.optionBinder(binder, Key.get(Source.class)).addBinding("http").to(HttpSource.class);
          PolyBind.optionBinder(binder, Key.get(Source.class)).addBinding("file").to(FileSource.class);
        }
    );
    return injector.getInstance(Source.class);
  }

  @Test
  public void testChoice()
  {
    assertEquals(HttpSource.class, getSource().getClass());
    assertEquals(FileSource.class, getSource("file").getClass());
    final ProvisionException unknown = assertThrows(ProvisionException.class, () -> getSource("s3"));
    assertTrue(unknown.getMessage().contains("[s3]"), unknown.getMessage());
  }
}
