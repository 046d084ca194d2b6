package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text table: id=value files, a locale with the en_US fallback. */
class CoreTextTableTest {
  @Test
  void localeFallsBackToEnglish(@TempDir Path dir) throws Exception {
    File en = dir.resolve("en_US.txt").toFile();
    File de = dir.resolve("de_DE.txt").toFile();
    // A '#' line is a comment, and a trailing backslash joins the next line with a newline.
    Files.write(en.toPath(), "# English\n1=Hello\n2=World\n3=two\\\nlines\n".getBytes(StandardCharsets.UTF_8));
    Files.write(de.toPath(), "1=Hallo \u00e4\n".getBytes(StandardCharsets.UTF_8));

    // de_DE is looked up first; ids it lacks come from en_US.
    StringTable table = new StringTable(de, en);
    assertEquals("Hallo \u00e4", table.getString(1, null));
    assertEquals("World", table.getString(2, null));
    assertEquals("two\nlines", table.getString(3, null));
    assertEquals("none", table.getString(99, "none"));
    // An unknown id with a null default throws instead of returning null.
    assertThrows(IllegalArgumentException.class, () -> table.getString(99, null));
  }

  @Test
  void shippedTableLoadsWithTheStartUpIds() {
    // a duplicate id or a line without '=' makes the table refuse to load
    StringTable table = new StringTable(new File("text/en_US.txt"));
    // getString with a null default throws for any of these ids that is missing.
    for (int id : new int[] { 1, 1205, 1000007, 1000011, 1000015, 1000016 }) {
      table.getString(id, null);
    }
  }
}
