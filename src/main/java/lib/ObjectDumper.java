/*
 * Builds one text record per call in a caller-supplied CharBuffer: writeRecord resets the buffer,
 * writes the mode digit, a space and an HH:MM:SS timestamp, then passes each argument through
 * writeValue and ends with a newline. writeValue unwraps entries, key-value pairs and the map
 * types into key=value text, and formats stack frames, throwables, iterables, arrays, numbers,
 * chars and strings directly. Each scalar written is followed by a space, which is the only
 * separator between values. The visited argument holds the container currently being written, so
 * an element that is that container itself is printed with String.valueOf instead of being
 * unwrapped again. The static digits array is scratch space shared by writeTimestamp and writeInt.
 */
package lib;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public final class ObjectDumper {

    /**
     * Receives the characters from Bytes.writeDigits; callers read back only the length that call
     * returns.
     */
    private static final char[] digits = new char[2];
    public final float ratio;

    public int depth = 0;
    public int level = 1;
    public int count = 0;
    public int offset = 0;

    /**
     * Hour, minute and second each go through the shared digits buffer, joined by colons and
     * followed by one space, so the record prefix reads like "4 13:05:09 ".
     */
    private static void writeTimestamp(CharBuffer out) {
        Calendar c = Calendar.getInstance();
        out.append(digits, 0, Bytes.writeDigits(c.get(Calendar.HOUR_OF_DAY), digits));
        out.appendRepeat(':', 1);
        out.append(digits, 0, Bytes.writeDigits(c.get(Calendar.MINUTE), digits));
        out.appendRepeat(':', 1);
        out.append(digits, 0, Bytes.writeDigits(c.get(Calendar.SECOND), digits));
        out.appendRepeat(' ', 1);
    }

    /**
     * Pairs are written as key=value with no separator of their own; the space after each scalar
     * keeps pairs apart.
     */
    private static void writeEntries(ObjectMap map, CharBuffer out, Object visited, int count) {
        for (Object key : map.elements()) {
            writeValue(key, out, visited, count);
            out.appendRepeat('=', 1);
            writeValue(map.get(key), out, visited, count);
        }
    }

    /**
     * Values 0 to 9 become one char, for example 7 gives '0' + 7 = '7'; 10 to 99 go through
     * digits; larger values use Bytes.toDecimal. Callers pass only values within ±65535, and a
     * negative value gets its sign first, so -42 writes '-' and then "42".
     */
    private static void writeInt(int v, CharBuffer out) {
        if (v < 0) {
            out.appendRepeat('-', 1);
            v = MathUtils.abs(v);
        }
        if (v <= 9)
            out.appendRepeat((char) (v + '0'), 1);
        else if (v <= 99) {
            int len = Bytes.writeDigits(v, digits);
            out.append(digits, 0, len);
        }
        else
            out.append(Bytes.toDecimal(v));
    }

    /**
     * Containers that only need unwrapping replace value and loop again; types that write pairs
     * themselves return early; anything left falls through to the scalar formatting after the
     * loop.
     */
    static void writeValue(Object value, CharBuffer out, Object visited, int count) {
        // Wrappers and maps are unwrapped in place; the loop then handles the result again.
        while (true) {
            // Null is written as the text "null" and clears visited.
            if (value == null) {
                visited = null;
                value = "null";
            }
            else if (value == visited) {
                value = String.valueOf(value);
                visited = null;
            }
            else if (value instanceof java.util.Map.Entry) {
                java.util.Map.Entry e = (java.util.Map.Entry) value;
                // An entry that is its own key is written as text so the key write cannot come
                // back to the same entry.
                if (e.getKey() == value)
                    writeValue(String.valueOf(e.getKey()), out, null, count);
                else
                    writeValue(e.getKey(), out, visited, count);
                out.appendRepeat('=', 1);
                // The entry's value is not written here; the loop handles it in the next pass, so
                // a nested map value is unwrapped there.
                if (e.getValue() == value) {
                    value = String.valueOf(e.getValue());
                    visited = null;
                }
                else
                    value = e.getValue();
            }
            else if (value instanceof KeyValue) {
                KeyValue kv = (KeyValue) value;
                // Same self-reference check as for Map.Entry, applied to the key and value fields.
                if (kv.key == value)
                    writeValue(String.valueOf(kv.key), out, null, count);
                else
                    writeValue(kv.key, out, visited, count);
                out.appendRepeat('=', 1);
                if (kv.value == value) {
                    value = String.valueOf(kv.value);
                    visited = null;
                }
                else
                    value = kv.value;
            }
            else if (value instanceof SortedMap) {
                // Each entry of the chain is written with the chain as visited, then the method
                // returns.
                if (value instanceof EntryChain) {
                    EntryChain tree = (EntryChain) value;
                    for (Object k : tree.entries())
                        writeValue(k, out, value, count);
                    return;
                }
                else {
                    // Other sorted maps continue as their keys, with the map remembered as
                    // visited.
                    visited = value;
                    value = ((SortedMap) value).keys();
                }
            }
            else if (value instanceof ObjectMap) {
                // The ObjectMap variants all write key=value pairs and then return, so none of
                // them reaches the scalar formatting below.
                if (value instanceof IntList) {
                    IntList arr = (IntList) value;
                    for (int i = 0, n = arr.size(); i < n; ++i) {
                        writeValue(arr.keyAt(i), out, visited, count);
                        out.appendRepeat('=', 1);
                        writeValue(arr.valueAt(i), out, visited, count);
                    }
                }
                else if (value instanceof Grid) {
                    Grid g = (Grid) value;
                    int size = g.columnCount();
                    for (int i = 0; i < size; ++i) {
                        int num = g.rowOf(i);
                        for (int k = 0; k < num; ++k) {
                            writeValue(g.get(i, k), out, visited, count);
                            out.appendRepeat('=', 1);
                            writeValue(g.cell(i, k), out, visited, count);
                        }
                    }
                }
                else {
                    writeEntries((ObjectMap) value, out, visited, count);
                }
                return;
            }
            else if (value instanceof Map) {
                // A java.util.Map continues as its entry set; the Iterable branch then sends each
                // entry into the Map.Entry case.
                visited = value;
                value = ((Map) value).entrySet();
            }
            else
                break;
        }

        // Written as a tab, "at ", class.method(file:line) and a newline, without the trailing
        // space scalars get.
        if (value instanceof StackTraceElement) {
            StackTraceElement e = (StackTraceElement) value;
            out.append("\tat ").append(e.getClassName()).appendRepeat('.', 1).append(e.getMethodName()).appendRepeat('(', 1).append(String.valueOf(e.getFileName())).appendRepeat(':', 1).append(String.valueOf(e.getLineNumber())).appendRepeat(')', 1).appendRepeat('\n', 1);
            return;
        }

        if (value instanceof Throwable) {
            Throwable e;

            // The empty loop walks getCause to the deepest cause, and only that throwable's class
            // and message are written.
            for (e = (Throwable) value; e.getCause() != null; e = e.getCause())
                ;
            out.append("Caused by: ").append(e.getClass().getName()).append(": ").append(String.valueOf(e.getMessage()));
            return;
        }

        if (value instanceof Iterable) {
            Iterable iterable = (Iterable) value;
            Iterator iterator = iterable.iterator();

            while (iterator.hasNext()) {
                Object obj = iterator.next();
                // An element identical to its own collection is written as text instead of being
                // iterated again.
                if (obj == value)
                    writeValue(String.valueOf(value), out, null, count);
                else
                    writeValue(obj, out, visited, count);
            }
            return;
        }
        Class<?> cl = value.getClass();

        if (cl.isArray()) {
            out.appendRepeat('[', 1);
            // Char arrays are appended as raw characters; other arrays are walked element by
            // element through WriteCallback.
            if (cl.getComponentType() == char.class)
                out.append((char[]) value);
            else {
                ArrayUtils2.visitElements(value, 0, -1, new WriteCallback(out, value, count));
            }
            out.appendRepeat(']', 1);
            out.appendRepeat(' ', 1);
            return;
        }
        if (cl == byte.class || cl == short.class || cl == int.class || cl == Integer.class) {
            int v = (Integer) value;
            // Values within ±65535 use writeInt; for example 70000 is written with
            // Integer.toString.
            if (v >= -65535 && v <= 65535)
                writeInt(v, out);
            else
                out.append(Integer.toString(v));
            out.appendRepeat(' ', 1);
        }
        else if (cl == long.class || cl == Long.class) {
            long v = (Long) value;
            // The range check keeps the cast to int lossless.
            if (v >= -65535 && v <= 65535)
                writeInt((int) v, out);
            else
                out.append(Long.toString(v));
            out.appendRepeat(' ', 1);
        }
        else if (cl == char.class || cl == Character.class) {
            out.appendRepeat(((Character) value).charValue(), 1);
            out.appendRepeat(' ', 1);
        }
        else if (cl == String.class) {
            out.append((String) value);
            out.appendRepeat(' ', 1);
        }
        else {
            out.append(String.valueOf(value));
            out.appendRepeat(' ', 1);
        }
    }

    static CharBuffer writeRecord(CharBuffer out, byte mode, int depth, Object... args) {
        out.setLength(0);
        // The mode becomes its digit, so mode 4 starts the record with '4' and a space.
        out.appendRepeat((char) ('0' + mode), 1).appendRepeat(' ', 1);
        writeTimestamp(out);

        for (Object value : args)
            writeValue(value, out, null, depth);
        out.appendRepeat('\n', 1);
        return out;
    }

    public ObjectDumper(float ratio) {
        this.ratio = ratio;
    }

}
