/*
 * Decodes values from a byte stream in the tagged format ValueWriter produces, and delegates raw
 * byte access, marking and closing to the wrapped ByteSource. Fixed-width numbers are read through
 * a shared eight-byte scratch buffer. readObject reads a one-byte type tag and dispatches to the
 * matching reader. Container readers read an int count, treat -1 as null and call readObject again
 * for each element. When positive, maxTypeCode caps element counts and depth caps string lengths.
 */
package lib;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import lombok.SneakyThrows;

public final class ValueReader extends ByteSource {
  private final byte[] buffer = new byte[8];

  private final ByteSource delegate;

  public ValueReader(InputStream in) {
    this(new InputStreamSource(in, true));
  }

  public ValueReader(ByteSource in) {
    this.delegate = in;
  }

  @Override public boolean markSupported() {
    return delegate.markSupported();
  }

  @Override public void mark(int limit) {
    delegate.mark(limit);
  }

  @Override public void reset2() throws IOException {
    delegate.reset2();
  }

  @Override public long skip(long n) {
    return delegate.skip(n);
  }

  @Override public int read() {
    return delegate.read();
  }

  @Override public int read(byte[] b) {
    return delegate.read(b);
  }

  @Override public int read(byte[] b, int off, int len) {
    return delegate.read(b, off, len);
  }

  @Override public void close() {
    delegate.close();
  }

  @Override public byte[] readFully(byte[] buf, int off, int len) {
    return delegate.readFully(buf, off, len);
  }

  public boolean readBoolean() {
    // Any byte other than 1 reads as false, matching writeBoolean's 1 and 0; end of stream throws
    // EOFException via readByte.
    return readByte() == 1;
  }

  @SneakyThrows
  public byte readByte() {
    int ch;
    // read returns a negative value at end of stream, which becomes an EOFException instead of a
    // byte.
    if ((ch = read()) < 0) throw new EOFException();
    return (byte) (ch);
  }

  private short readShort() {
    readFully(buffer, 0, 2);
    // Big-endian: bytes 0x12, 0x34 give 0x1234, and masking with 0xff keeps each byte from
    // sign-extending before the shift and OR.
    return (short) (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
  }

  private char readChar() {
    readFully(buffer, 0, 2);
    return  (char)(((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff));
  }

  public void fillIntBuffer() {
    readFully(buffer, 0, 4);
  }

  public int readInt() {
    fillIntBuffer();
    return Bytes.getInt(buffer, 0, 4);
  }

  public void fillLongBuffer() {
    readFully(buffer, 0, 8);
  }

  public long readLong() {
    fillLongBuffer();
    return Bytes.getLong(buffer);
  }

  public double readDouble() {
    readFully(buffer, 0, 8);
    return ByteBuffer.wrap(buffer, 0, 8).getDouble();
  }

  public short[] readShortArray() {
    final short[] result;
    int len = readInt();

    // -1 marks a null array and any other negative count is rejected. Elements are stored from the
    // last index down, matching writeShortArray's descending write order, so indexes come back
    // unchanged.
    if (len == 0xFFFFFFFF) {
      result = null;
    } else if (len >= 0) {
      result = new short[len];

      while (--len >= 0) {
        result[len] = readShort();
      }
    } else {
      throw new UnsupportedOperationException();
    }

    return result;
  }

  public int[] readIntArray() {
    final int[] result;
    int len = readInt();

    if (len == 0xFFFFFFFF) {
      result = null;
    } else if (len >= 0) {
      result = new int[len];

      while (--len >= 0) {
        result[len] = readInt();
      }
    } else {
      throw new UnsupportedOperationException();
    }

    return result;
  }

  public String readString(int depth) {
    char[] chars;
    int len = readInt();

    // depth is passed on as the maximum character count and checked in readCharArray.
    if (len != 0xFFFFFFFF) {
      chars = readCharArray(len, depth);
    } else {
      chars = null;
    }

    return chars == null ? null : new String(chars);
  }

  private char[] readCharArray(int len, int maxLength) {
    if (len < 0) throw new UnsupportedOperationException();
    // A maxLength of 0 or less disables the check; with maxLength 10, a length of 11 throws before
    // any array is allocated.
    if (maxLength > 0 && len > maxLength) throw new IndexOutOfBoundsException();

    char[] chars = new char[len];
    while (--len >= 0) {
      chars[len] = readChar();
    }
    return chars;
  }

  private Measurable readEntry() {
    // Tag 1 is a two-int point and tag 2 a four-int rectangle, mirroring ValueWriter.writeEntry;
    // tag 0, any other tag and end of stream all yield null.
    switch (read()) {
      case 1: return new Point2(readInt(), readInt());
      case 2: return new Rect(readInt(), readInt(), readInt(), readInt());
      default: return null;
    }
  }

  public Dimension2 readOptionalPair() {
    // Java evaluates constructor arguments left to right, so the two ints reach Dimension2 in the
    // order they were written, width then height.
    return readBoolean() ? new Dimension2(readInt(), readInt()) : null;
  }

  private RectList readSequence() {
    RectList result = null;
    int len = readInt();

    if (len == 0xFFFFFFFF) {
      result = null;
    } else if (len >= 0) {
      result = new RectList();
      while (--len >= 0) {
        Measurable pt = readEntry();
        result.items.add(pt);
        // widen the bounds to include the new entry
        result.minX = MathUtils.min(pt.getMinimum(), result.minX);
        result.maxX = MathUtils.max(pt.getMinimum(), result.maxX);
        result.minY = MathUtils.min(pt.getMaximum(), result.minY);
        result.maxY = MathUtils.max(pt.getMaximum(), result.maxY);
        result.items.size();
      }
    } else {
      throw new UnsupportedOperationException();
    }

    return result;
  }

  public final JsonObject readStringMap(JsonObject map, int maxTypeCode, int depth) {
    int len = readInt();
    if (len == 0xFFFFFFFF) return null;
    while (--len >= 0) {
      // Keys are plain strings capped at depth characters, not tagged values; each value is read
      // recursively with the same limits.
      map.put(readString(depth), readObject(maxTypeCode, depth));
    }
    return map;
  }

  private JsonArray readList(JsonArray list, int maxTypeCode, int depth) {
    int len = readInt();
    if (len == 0xFFFFFFFF) return null;
    while (--len >= 0) {
      list.add(readObject(maxTypeCode, depth));
    }
    return list;
  }

  public ObjectList2 readObjectArray(ObjectList2 list, int maxTypeCode, int depth) {
    int len = readInt();
    if (len == 0xFFFFFFFF) return null;
    if (len < 0) throw new UnsupportedOperationException();
    // With maxTypeCode 100, a count of 101 is rejected before any element is read; 0 or below
    // disables the cap.
    if (maxTypeCode > 0 && len > maxTypeCode) throw new IndexOutOfBoundsException();
    while (--len >= 0) {
      list.add(readObject(maxTypeCode, depth));
    }
    return list;
  }

  private Deque2 readObjectSet(Deque2 set, int maxTypeCode, int depth) {
    int len = readInt();
    if (len == 0xFFFFFFFF) return null;
    if (len < 0) throw new UnsupportedOperationException();
    if (maxTypeCode > 0 && len > maxTypeCode) throw new IndexOutOfBoundsException();
    while (--len >= 0) {
      set.put(readObject(maxTypeCode, depth));
    }
    return set;
  }

  public ObjectMap readPairMap(ObjectMap map, int maxTypeCode, int depth) {
    int len = readInt();
    if (len == 0xFFFFFFFF) return null;
    if (len < 0) throw new UnsupportedOperationException();
    if (maxTypeCode > 0 && len > maxTypeCode) throw new IndexOutOfBoundsException();
    while (--len >= 0) {
      map.put(readObject(maxTypeCode, depth), readObject(maxTypeCode, depth));
    }
    return map;
  }

  public ParallelArrayMap readTypedArrays(Object keyProto, Object valueProto, int maxTypeCode, int depth) {
    ParallelArrayMap result;
    int len = readInt();
    Object[] keys, values;
    int count;

    if (len == -1) {
      result = null;
    } else if (len < 0) {
      throw new UnsupportedOperationException();
    } else if (maxTypeCode > 0 && len > maxTypeCode) throw new IndexOutOfBoundsException();
    else {
      // The arrays take the prototypes' runtime class as component type, so the new Object()
      // prototypes passed by readObject give Object[] arrays.
      keys = (Object[]) Array.newInstance(keyProto.getClass(), len);
      values = (Object[]) Array.newInstance(valueProto.getClass(), len);
      // A second int follows the length and is handed to ParallelArrayMap, pairing with the size2
      // value that ValueWriter.writeTable writes after size.
      count = readInt();
      int remaining = len;
      // Filling from the top index down matches writeTable's descending loop, so each key and
      // value lands at the index it was written from.
      while (--remaining >= 0) {
        keys[remaining] = readObject(maxTypeCode, depth);
        values[remaining] = readObject(maxTypeCode, depth);
      }
      result = new ParallelArrayMap(count, null, keys, values, len);
    }
    return result;
  }

  private Map readMapEntries(Map map, int maxTypeCode, int depth) {
    int len = readInt();
    if (len == 0xFFFFFFFF) return null;
    if (len < 0) throw new UnsupportedOperationException();
    if (maxTypeCode > 0 && len > maxTypeCode) throw new IndexOutOfBoundsException();
    while (--len >= 0) {
      map.put(readObject(maxTypeCode, depth), readObject(maxTypeCode, depth));
    }
    return map;
  }

  @SneakyThrows
  public Object readObject(int maxTypeCode, int depth) {
    Object result;
    switch (read()) {
      case 0: result = null; break;
      case 1: {
        // A second byte selects the array encoding that ValueWriter.writeArray used: 1 means Java
        // serialization, and anything else means an int length followed by tagged elements.
        if (read() == 1) {
          try (ObjectInputStream in = new ObjectInputStream(new ByteSourceInputStream(delegate, false))) {
            // This filter pattern accepts classes from the java.base module and the lib package,
            // and rejects every other class during deserialization.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;lib.*;!*"));
            result = in.readObject();
          }
        } else {
          int len = readInt();

          if (maxTypeCode > 0 && len > maxTypeCode) throw new IndexOutOfBoundsException();

          Object[] data = new Object[len];
          // Elements are filled from the last index down, and each is itself a tagged value, so
          // nested arrays recurse.
          for (int i = data.length; --i >= 0;) data[i] = readObject(maxTypeCode, depth);
          result = data;
        }
        break;
      }
      case 2: result =  Byte.valueOf(readByte()); break;
      case 3: result =  Short.valueOf(readShort()); break;
      case 4: result =   Character.valueOf(readChar()); break;
      case 5: result =   Integer.valueOf(readInt()); break;
      case 6: result =   Long.valueOf(readLong()); break;
      case 7: {
        // A float uses four bytes of the scratch buffer, decoded big-endian through ByteBuffer's
        // default order.
        readFully(buffer, 0, 4);
        result =  Float.valueOf(ByteBuffer.wrap(buffer, 0, 4).getFloat());
        break;
      }
      case 8: result =   Double.valueOf(readDouble()); break;
      case 9: result =   readString(depth); break;
      case 10: result =  readEntry(); break;
      case 11: result =  readOptionalPair(); break;
      case 12: result =  readSequence(); break;
      case 13: result =  Boolean.valueOf(readBoolean()); break;
      case 14: {
        Object a = readObject(maxTypeCode, depth);
        Object b = readObject(maxTypeCode, depth);
        result = new KeyValue(a, b);
        break;
      }
      case 15: {
        Object a = readObject(maxTypeCode, depth);
        Object b = readObject(maxTypeCode, depth);
        result = new MapEntry(a, b);
        break;
      }
      case 16: {
        Object a = readObject(maxTypeCode, depth);
        Object b = readObject(maxTypeCode, depth);
        Object c = readObject(maxTypeCode, depth);
        result = new TripleEntry(a, b, c);
        break;
      }
      case 21: result = readObjectArray(new ObjectList(), maxTypeCode, depth); break;
      case 22: result = readObjectSet(new QueueStore(), maxTypeCode, depth); break;
      case 23: result = readStringMap(new JsonObject(), maxTypeCode, depth); break;
      case 24: result = readList(new JsonArray(), maxTypeCode, depth); break;
      case 31: {
        // The byte after the tag is the FlexMap kind, which ValueWriter writes before the entries;
        // the entries then fill flexMap.map in place.
        FlexMap flexMap = new FlexMap(read());
        readMapEntries(flexMap.map, maxTypeCode, depth);
        result = flexMap;
        break;
      }
      case 32: {
        result = readTypedArrays(new Object(), new Object(), maxTypeCode, depth);
        break;
      }
      case 33: result = readPairMap(new EntryChain((byte) 0), maxTypeCode, depth); break;
      case 34: result = readMapEntries(new HashMap(), maxTypeCode, depth); break;
      case 35: {
        String path = readString(depth);
        result = new File(path);
        break;
      }
      case 36: {
        // Tags 36 and 37 hand this reader to the table classes, which read their own layouts.
        result = BucketTable.readTable(this, new Object(), maxTypeCode, depth);
        break;
      }
      case 37: result = HashedMap.readMap(this, maxTypeCode, depth); break;
      // Tags 17 to 20, 25 to 30 and above 37, as well as -1 at end of stream, fail here.
      default: throw new UnsupportedOperationException();
    }
    return result;
  }
}
