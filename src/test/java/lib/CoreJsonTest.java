package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** JSON read (comments, single quotes, hex, nesting) and written back. */
class CoreJsonTest {
  /**
   * Single quotes, a // comment, a hex number and brackets or braces inside strings, all of which
   * the reader must accept.
   */
  private static final String TEXT = "{\n"
      + "  // a comment\n"
      + "  'name': 'V2 \\\"mixer\\\"',\n"
      + "  \"hex\": 0x1F,\n"
      + "  \"big\": 12345678901,\n"
      + "  \"exp\": 1e3,\n"
      + "  \"pi\": 3.5,\n"
      + "  \"on\": true,\n"
      + "  \"none\": null,\n"
      + "  \"list\": [1, \"a]b\", [2, 3]],\n"
      + "  \"obj\": {\"text\": \"x}y\", \"inner\": {\"n\": -4}}\n"
      + "}";

  @Test
  void readsAndWritesBack() throws Exception {
    JsonObject json = new JsonObject(new StringReader(TEXT));
    assertEquals("V2 \"mixer\"", json.get("name"));
    assertEquals(Integer.valueOf(31), json.get("hex"));
    // 12345678901 is above Integer.MAX_VALUE (2147483647), so it reads as a Long, while 0x1F = 31
    // still fits an Integer.
    assertEquals(Long.valueOf(12345678901L), json.get("big"));
    assertEquals(Double.valueOf(1000.0), json.get("exp"));
    assertEquals(Double.valueOf(3.5), json.get("pi"));
    assertEquals(Boolean.TRUE, json.get("on"));
    // A null value leaves no key behind.
    assertTrue(!json.has("none"));
    JsonArray list = (JsonArray) json.get("list");
    assertEquals(3, list.size());
    assertEquals("a]b", list.getOrDefault(1, null));
    JsonObject obj = (JsonObject) json.get("obj");
    assertEquals("x}y", obj.get("text"));
    assertEquals(Integer.valueOf(-4), ((JsonObject) obj.get("inner")).get("n"));

    // Both compact and pretty output must parse back to the same object.
    for (boolean pretty : new boolean[] { false, true }) {
      StringWriter out = new StringWriter();
      json.writeTo(out, pretty, 0);
      JsonObject again = new JsonObject(new StringReader(out.toString()));
      assertEquals(json.toString(), again.toString());
      assertEquals("x}y", ((JsonObject) again.get("obj")).get("text"));
      assertEquals("V2 \"mixer\"", again.get("name"));
    }
  }
}
