package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Binary values written by ValueWriter and read back by ValueReader (project, job and waveform files). */
class CoreValuesTest {
  /**
   * Writes a fixed set of values ahead of the given ones and checks them, so every test also
   * covers the scalar writers; the reader comes back placed at the first given value.
   */
  private static ValueReader roundTrip(Object... values) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ValueWriter out = new ValueWriter(bytes);
    // 1L << 40 = 1099511627776 needs more than 32 bits, and the null string must read back as
    // null.
    out.writeInt(-7).writeLong(1L << 40).writeString("t\u00e4xt").writeString(null).writeBoolean(true);
    out.writeShortArray(new short[] { 1, -2, 3 });
    for (Object v : values) out.writeObject(v);
    out.close();
    ValueReader in = new ValueReader(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(-7, in.readInt());
    assertEquals(1L << 40, in.readLong());
    assertEquals("t\u00e4xt", in.readString(0));
    assertNull(in.readString(0));
    assertTrue(in.readBoolean());
    assertArrayEquals(new short[] { 1, -2, 3 }, in.readShortArray());
    return in;
  }

  @Test
  void scalarsAndArraysReadBack() {
    // Null, each boxed primitive, a File and the small record types, each read back by readObject
    // in write order.
    Object[] values = { null, (byte) -3, (short) 300, 'q', 123456, -5L, 1.5f, 2.25, "s", Boolean.FALSE,
        new File("/tmp/x.v2mx"), new Rect(1, 2, 30, 40), new KeyValue("k", 1), new MapEntry("m", 2L),
        new TripleEntry("a", "b", 3) };
    ValueReader in = roundTrip(values);
    for (Object v : values) {
      Object r = in.readObject(0, 0);
      // Rects are compared by their text.
      if (v instanceof Rect) {
        Rect a = (Rect) v, b = (Rect) r;
        assertEquals(a.toString(), b.toString());
      } else if (v instanceof KeyValue || v instanceof MapEntry) {
        assertEquals(v.toString(), r.toString());
        // The class is checked as well as the text, so a KeyValue cannot come back as a MapEntry
        // or the other way round.
        assertEquals(v.getClass(), r.getClass());
      } else {
        assertEquals(v, r);
      }
    }
    in.close();
  }

  @Test
  void collectionsReadBack() {
    ObjectList list = new ObjectList();
    list.add("x");
    list.add(7);
    QueueStore queue = new QueueStore();
    queue.offer("first");
    queue.offer("second");
    JsonObject json = new JsonObject().set("a", 1).set("b", new JsonArray().add("c"));
    FlexMap flex = new FlexMap(8);
    flex.map.put("k", 9);
    Map<Object, Object> map = new HashMap<>();
    map.put(1, "one");
    int[] ints = { 4, 5, 6 };

    ValueReader in = roundTrip(list, queue, ints, json, flex, map);
    ObjectList list2 = (ObjectList) in.readObject(0, 0);
    assertEquals(2, list2.size());
    assertEquals("x", list2.get(0));
    assertEquals(7, list2.get(1));
    QueueStore queue2 = (QueueStore) in.readObject(0, 0);
    assertEquals(2, queue2.size());
    assertArrayEquals(ints, (int[]) in.readObject(0, 0));
    JsonObject json2 = (JsonObject) in.readObject(0, 0);
    assertEquals(json.toString(), json2.toString());
    FlexMap flex2 = (FlexMap) in.readObject(0, 0);
    // The kind given to the constructor, 8, is written and read back.
    assertEquals(8, flex2.kind);
    assertEquals(9, flex2.map.get("k"));
    assertEquals(map, in.readObject(0, 0));
  }
}
