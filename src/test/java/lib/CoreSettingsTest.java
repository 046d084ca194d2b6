package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings store: libjp.json read with typed defaults, and written back by ConfigStore.set. */
class CoreSettingsTest {
  @Test
  void readsShippedSettingsWithTheirTypes() {
    // the default's type is the value's type: the same number as a Byte or a Long
    Integer level = (Integer) ConfigStore.getOrDefault("dlogger", "level", 0);
    assertEquals(Byte.valueOf(level.byteValue()), ConfigStore.getOrDefault("dlogger", "level", (byte) 1));
    assertEquals(Long.valueOf(level.longValue()), ConfigStore.getOrDefault("dlogger", "level", 5L));
    assertEquals(Boolean.TRUE, ConfigStore.getOrDefault("dlogger", "console", Boolean.FALSE));
    assertTrue(ConfigStore.getOrDefault("app", "encode_video_codec", new JsonObject()) instanceof JsonObject);
    // a key or a section that is not there gives the default
    assertEquals(Integer.valueOf(42), ConfigStore.getOrDefault("app", "no_such_key", 42));
    assertEquals("d", ConfigStore.getOrDefault("no_such_section", "language", "d"));
  }

  @Test
  void setWritesTheFileAndIsReadBack(@TempDir Path dir) throws Exception {
    File copy = dir.resolve("libjp.json").toFile();
    Files.copy(new File("libjp.json").toPath(), copy.toPath());
    // The store is pointed at a copy of libjp.json so set never changes the shipped file.
    Field file = ConfigStore.class.getDeclaredField("file");
    Field store = ConfigStore.class.getDeclaredField("store");
    file.setAccessible(true);
    store.setAccessible(true);
    // Both fields are put back in finally so later tests see the shipped settings.
    Object oldFile = file.get(null), oldStore = store.get(null);
    try {
      file.set(null, copy);
      // A null store makes the next call load from the copy.
      store.set(null, null);
      // set before any read (slip S25)
      ConfigStore.set("app", "recent_project_size", 5);
      ConfigStore.set("melib", "code", new JsonObject().set("w", 640));
      assertEquals(Integer.valueOf(5), ConfigStore.getOrDefault("app", "recent_project_size", 10));

      // Dropping the cached store again forces the values to come back from what set wrote to the
      // file.
      store.set(null, null);
      assertEquals(Integer.valueOf(5), ConfigStore.getOrDefault("app", "recent_project_size", 10));
      // "temp" comes from the copied file: keys that set did not touch survive the write.
      assertEquals("temp", ConfigStore.getOrDefault("app", "temp_directory", "x"));
      JsonObject code = (JsonObject) ConfigStore.getOrDefault("melib", "code", new JsonObject());
      assertEquals(Integer.valueOf(640), code.get("w"));
      // The settings directory is the folder of the file in use.
      assertEquals(dir.toFile().getAbsoluteFile(), ConfigStore.getDirectory().getAbsoluteFile());
    } finally {
      file.set(null, oldFile);
      store.set(null, oldStore);
    }
  }
}
