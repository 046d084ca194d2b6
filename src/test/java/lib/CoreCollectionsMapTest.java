package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The maps the program keeps its settings, JSON objects and task results in. */
class CoreCollectionsMapTest {

  /** HashedMap (the store of every default JsonObject) keeps, replaces and removes values, also for colliding keys. */
  @Test
  void hashedMapPutGetRemove() {
    HashedMap m = new HashedMap(new StringHasher());
    for (int i = 0; i < 300; i++) m.put("key" + i, Integer.valueOf(i));
    m.put("axb", "1").put("ayb", "2"); // same length, first and last char: same hash
    assertEquals(302, m.size());
    assertEquals(17, m.get("key17"));
    assertEquals("1", m.get("axb"));
    // putValue hands back the replaced value, and replacing leaves the size unchanged.
    assertEquals("2", m.putValue("ayb", "3"));
    assertEquals(302, m.size());
    // Removing one of two colliding keys must leave the other reachable.
    assertEquals("1", m.remove("axb"));
    assertNull(m.get("axb"));
    assertFalse(m.containsKey("axb"));
    assertEquals("3", m.get("ayb"));
    assertEquals(301, m.size());
  }

  /** A copy made with its contents does not share entries with the map it was made from. */
  @Test
  void hashedMapCopyIsIndependent() {
    HashedMap m = new HashedMap(new StringHasher());
    m.put("a", Integer.valueOf(1));
    // setReadOnly(true) returns the copy. A later put on m must not show in it.
    ObjectMap copy = m.setReadOnly(true);
    m.put("a", Integer.valueOf(2));
    assertEquals(1, copy.get("a"));
    assertEquals(2, m.get("a"));
  }

  /** ParallelArrayMap keeps its keys sorted, compares by contents only, and BucketTable truncates to the size asked. */
  @Test
  void sortedArraysAndBuckets() {
    // Different initial capacities and insertion orders, so a grows past 2 and equality must rest
    // on contents alone.
    ParallelArrayMap a = new ParallelArrayMap(2), b = new ParallelArrayMap(64);
    a.put(Integer.valueOf(5), "e").put(Integer.valueOf(1), "a").put(Integer.valueOf(3), "c");
    b.put(Integer.valueOf(1), "a").put(Integer.valueOf(3), "c").put(Integer.valueOf(5), "e");
    assertEquals(1, a.keyAt(0));
    assertEquals(5, a.keyAt(2));
    assertEquals("c", a.get(Integer.valueOf(3)));
    assertEquals(a, b);
    // Same keys with one value changed: values count for equality.
    b.put(Integer.valueOf(1), "x");
    assertNotEquals(a, b);

    // Six entries go in; truncate keeps exactly the size asked.
    BucketTable t = new BucketTable(1, 4);
    for (int i = 0; i < 6; i++) t.put(Integer.valueOf(i), "v" + i);
    assertEquals("v4", t.get(Integer.valueOf(4)));
    t.truncate(4);
    assertEquals(4, t.size());
  }

  /** TaskPool runs the tasks on its threads and hands back each result by id, a failure as the task's exception. */
  @Test
  @Timeout(20)
  void taskPoolReportsResults() throws Exception {
    TaskPool pool = new TaskPool(2, "test", 0, 0);
    try {
      final int[] runs = new int[1];
      int[] ids = new int[3];
      // Two pool threads run these tasks, so the counter is incremented under a lock.
      for (int i = 0; i < ids.length; i++) ids[i] = pool.submit(() -> { synchronized (runs) { runs[0]++; } }, false);
      assertTrue(pool.awaitAll(ids, ids.length));
      assertEquals(3, runs[0]);
      final IllegalStateException failure = new IllegalStateException("task failed");
      int[] failing = { pool.submit(() -> { throw failure; }, false) };
      // The very same exception object is rethrown, not a wrapper.
      assertSame(failure, assertThrows(IllegalStateException.class, () -> pool.awaitAll(failing, 1)));
    } finally {
      // In finally, so the pool threads do not outlive a failing test.
      pool.shutdown();
    }
  }
}
