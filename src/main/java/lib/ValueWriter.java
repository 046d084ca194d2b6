/*
 * Encodes values as a one-byte type tag followed by a payload, the format ValueReader decodes, and
 * forwards raw byte writes, flushing and closing to the wrapped ByteSink. writeObject picks the
 * tag from the value's runtime class, testing boxed numbers first and then the library's own
 * containers. The container writers emit an int count, or -1 for null, then recurse into
 * writeObject for each key and value. Fixed-width numbers are staged in one eight-byte scratch
 * buffer before being written. The typed write methods return this so calls can be chained.
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import lombok.SneakyThrows;

public final class ValueWriter extends ByteSink {
  private final byte[] buffer = new byte[8];
  public final ByteSink delegate;

  public ValueWriter(OutputStream out) {
    this.delegate = new OutputStreamSink(out);
  }

  public ValueWriter(ByteSink out) {
    this.delegate = out;
  }

  @Override public void write(int b) {
    delegate.write(b);
  }

  @Override public void write(byte[] b) throws IOException {
    delegate.write(b);
  }

  @Override public void write(byte[] buf, int off, int len) {
    delegate.write(buf, off, len);
  }

  @Override public void flush() {
    delegate.flush();
  }

  @Override public void close() {
    delegate.close();
  }

  public ValueWriter writeBoolean(boolean v) {
    // A boolean is encoded as a single byte, 1 for true and 0 for false.
    write(v ? 1 : 0);
    return this;
  }

  private ValueWriter writeChar(char v) {
    // The high byte goes first, so 'A' (0x0041) becomes 0x00 then 0x41, the order
    // ValueReader.readChar expects.
    buffer[0] = (byte) (v >>> 8);
    buffer[1] = (byte) (v);
    write(buffer, 0, 2);
    return this;
  }

  private ValueWriter writeShort(short v) {
    Bytes.putShort(v, 2, buffer, 0);
    write(buffer, 0, 2);
    return this;
  }

  public ValueWriter writeInt(int v) {
    Bytes.putInt(v, buffer);
    write(buffer, 0, 4);
    return this;
  }

  public ValueWriter writeLong(long v) {
    Bytes.putLong(v, buffer);
    write(buffer, 0, 8);
    return this;
  }

  public ValueWriter writeFloat(float v) {
    // putFloat fills only the first four bytes, big-endian by default; the array() result is
    // unused because the wrapped buffer is updated in place.
    ByteBuffer.wrap(buffer, 0, 8).putFloat(v).array();
    write(buffer, 0, 4);
    return this;
  }

  public ValueWriter writeDouble(double v) {
    ByteBuffer.wrap(buffer, 0, 8).putDouble(v).array();
    write(buffer, 0, 8);
    return this;
  }

  private ValueWriter writeCharArray(char[] array) {
    // -1 marks null. Characters go out from the last index down, and ValueReader fills its array
    // in the same descending order, so "ab" is written as length 2, then 'b', then 'a'.
    if (array == null) writeInt(-1);
    else {
      writeInt(array.length);
      for (int i = array.length; --i >= 0;)
        writeChar(array[i]);
    }
    return this;
  }

  public ValueWriter writeShortArray(short[] array) {
    if (array == null) writeInt(-1);
    else {
      writeInt(array.length);
      for (int i = array.length; --i >= 0;)
        writeShort(array[i]);
    }
    return this;
  }

  public ValueWriter writeString(String v) {
    // 0xFFFFFFFF is -1, the same null marker that writeCharArray uses.
    if (v == null) writeInt(0xFFFFFFFF);
    else writeCharArray(v.toCharArray());
    return this;
  }

  private ValueWriter writeEntry(Measurable v) {
    if (v == null) write(0);
    else if (v instanceof Bounded) {
      Bounded b = (Bounded)v;
      write(2);
      writeInt(b.getMinimum());
      writeInt(b.getMaximum());
      writeInt(b.getValue());
      writeInt(b.getStep());
    } else {
      write(1);
      writeInt(v.getMinimum());
      writeInt(v.getMaximum());
    }
    return this;
  }

  private ValueWriter writePair(Dimension2 v) {
    // A boolean presence flag comes before the width and height, in place of a -1 count.
    if (v == null) writeBoolean(false);
    else {
      writeBoolean(true);
      writeInt(v.width);
      writeInt(v.height);
    }
    return this;
  }

  private ValueWriter writeSequence(RectList list) {
    if (list == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(list.size());
      for (int i = list.size(); --i >= 0;) {
        writeEntry((Measurable) list.items.get(i));
      }
    }
    return this;
  }

  public final ValueWriter writeStringMap(JsonObject mp) {
    if (mp == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(mp.size());
      // Each key is written as a bare string, not a tagged value, which is why
      // ValueReader.readStringMap reads keys with readString.
      for (String key : (Iterable<String>) mp.elements()) {
        writeString(key);
        writeObject(mp.get(key));
      }
    }
    return this;
  }

  private ValueWriter writeList(JsonArray list) {
    if (list == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(list.size());
      for (Object value : list.elements())
        writeObject(value);
    }
    return this;
  }

  public ValueWriter writeObjectArray(ObjectList2 list) {
    if (list == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(list.size());
      for (int i = 0, l = list.size(); i < l; ++i)
        writeObject(list.get(i));
    }
    return this;
  }

  private ValueWriter writeObjectSet(Deque2 list) {
    if (list == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(list.size());
      for (Object value : list.elements())
        writeObject(value);
    }
    return this;
  }

  public final ValueWriter writeEntries(SortedMap list) {
    if (list == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(list.size());
      for (Map.Entry kv : (Iterable<Map.Entry>) list.keys()) {
        writeObject(kv.getKey());
        writeObject(kv.getValue());
      }
    }
    return this;
  }

  public final ValueWriter writeTable(IntList table) {
    if (table == null) writeInt(0xFFFFFFFF);
    else {
      // Two counts are written, size then size2, followed by pairs from the last index down;
      // ValueReader.readTypedArrays reads them back under tag 32.
      writeInt(table.size());
      writeInt(table.size2());
      for (int i = table.size(); --i >= 0;) {
        Object k = table.keyAt(i);
        Object v = table.valueAt(i);

        writeObject(k);
        writeObject(v);
      }
    }
    return this;
  }

  private ValueWriter writeCollection(EntryChain mp) {
    if (mp == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(mp.size());
      for (Iterator it = mp.entries().iterator(); it.hasNext();) {
        MapEntry kv = (MapEntry) it.next();
        writeObject(kv.key);
        writeObject(kv.value);
      }
    }
    return this;
  }

  private ValueWriter writeMap(Map mp) {
    if (mp == null) writeInt(0xFFFFFFFF);
    else {
      writeInt(mp.size());
      for (Iterator kv = mp.entrySet().iterator(); kv.hasNext();) {
        Map.Entry e = (Map.Entry) kv.next();
        writeObject(e.getKey());
        writeObject(e.getValue());
      }
    }
    return this;
  }

  @SneakyThrows
  private void writeArray(Class type, Object v) {
    while (type.isArray()) type = type.getComponentType();

    // After nested array types are unwrapped, the array is serialized whole only when its
    // innermost element type is primitive or a serializable class under java.; for example,
    // int[][] and String[] qualify, while an array of a lib class does not.
    boolean serializable = type.isPrimitive() || (Serializable.class.isAssignableFrom(type) && type.getName().startsWith("java."));

    if (serializable) {
      // whole array through Java serialization
      write(1);
      try (ObjectOutputStream out = new ObjectOutputStream(new ByteSinkOutputStream(delegate, false))) {
        out.writeObject(v);
      }
    } else {
      // All other arrays get marker 0 and their length, then each element is passed to an
      // ArrayElementWriter that holds this writer.
      write(0);
      int len = Array.getLength(v);
      writeInt(len);
      ArrayUtils2.visitElements(v, len, 0, new ArrayElementWriter(this));
    }
  }

  public ValueWriter writeObject(Object v) {
    if (v == null) {
      write(0);
      return this;
    } else {
      Class<?> type = v.getClass();

      // Arrays take tag 1 followed by writeArray's own marker byte, so ValueReader reads two bytes
      // before choosing how to decode.
      if (type.isArray()) {
        write(1);
        writeArray(type, v);
      } else if (type != Byte.TYPE && type != Byte.class) {
        if (type != Short.TYPE && type != Short.class) {
          if (type != Character.TYPE && type != Character.class) {
            if (type != Integer.TYPE && type != Integer.class) {
              if (type != Long.TYPE && type != Long.class) {
                if (type != Float.TYPE && type != Float.class) {
                  if (type != Double.TYPE && type != Double.class) {
                    if (type == String.class) {
                      write(9);
                      writeString((String) v);
                    } else if (v instanceof Measurable) {
                      write(10);
                      writeEntry((Measurable) v);
                    } else if (type == Dimension2.class) {
                      write(11);
                      writePair((Dimension2) v);
                    } else if (type == RectList.class) {
                      write(12);
                      writeSequence((RectList) v);
                    } else if (type == Boolean.TYPE || type == Boolean.class) {
                      write(13);
                      writeBoolean(((Boolean) v).booleanValue());
                    } else if (v instanceof MapEntry) {
                      if (v instanceof TripleEntry) {
                        if (v instanceof QuadEntry) throw new UnsupportedOperationException(v.getClass().getName());
                        else {
                          write(16);
                          TripleEntry qt = (TripleEntry) v;
                          writeObject(qt.key);
                          writeObject(qt.value);
                          writeObject(qt.third);
                        }
                      } else {
                        write(15);
                        MapEntry tp = (MapEntry) v;
                        writeObject(tp.key);
                        writeObject(tp.value);
                      }
                    } else if (v instanceof KeyValue) {
                      write(14);
                      KeyValue kv = (KeyValue) v;
                      writeObject(kv.key);
                      writeObject(kv.value);
                    } else if (type == ObjectList.class) {
                      write(21);
                      writeObjectArray((ObjectList) v);
                    } else if (type == QueueStore.class) {
                      write(22);
                      writeObjectSet((Deque2) v);
                    } else if (type == JsonObject.class) {
                      write(23);
                      writeStringMap((JsonObject) v);
                    } else if (type == JsonArray.class) {
                      write(24);
                      writeList((JsonArray) v);
                    } else if (type == FlexMap.class) {
                      {
                        FlexMap d = (FlexMap) v;
                        write(31);
                        // The kind byte sits between the tag and the entries, where ValueReader
                        // reads it to construct the FlexMap.
                        write(d.kind);
                        writeMap(d.map);
                      }
                    } else if (type == ParallelArrayMap.class) {
                      write(32);
                      writeTable((ParallelArrayMap) v);
                    } else if (type == EntryChain.class) {
                      write(33);
                      writeCollection((EntryChain) v);
                    } else if (v instanceof Map) {
                      write(34);
                      writeMap((Map<?, ?>) v);
                    } else if (type == File.class) {
                      write(35);
                      // Only the absolute path string is stored, so on read the File is rebuilt
                      // from that path.
                      writeString(((File) v).getAbsolutePath());
                    } else if (type == BucketTable.class) {
                      write(36);
                      // BucketTable and HashedMap write their own payloads through static writeTo
                      // methods.
                      BucketTable.writeTo((BucketTable) v, this);
                    } else if (type == HashedMap.class) {
                      write(37);
                      HashedMap.writeTo((HashedMap) v, this);
                    } else
                      throw new UnsupportedOperationException(String.valueOf(type));
                  } else {
                    write(8);
                    writeDouble(((Double) v).doubleValue());
                  }
                } else {
                  write(7);
                  writeFloat(((Float) v).floatValue());
                }
              } else {
                write(6);
                writeLong(((Long) v).longValue());
              }
            } else {
              write(5);
              writeInt(((Integer) v).intValue());
            }
          } else {
            write(4);
            writeChar(((Character) v).charValue());
          }
        } else {
          write(3);
          writeShort(((Short) v).shortValue());
        }
      } else {
        write(2);
        // The value goes out as one raw byte, which ValueReader reads back with readByte.
        write(((Byte) v).byteValue());
      }
    }
    return this;
  }
}
