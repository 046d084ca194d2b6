/*
 * Serves strings by integer id from one or two text files of id=value lines. Only each value's
 * file offset and byte length are kept in memory, and the bytes are read from disk on every
 * getString call. The constructor loads both files through loadIndex, then removes from the
 * data-file map every id already in the index file, so the index file takes precedence. The static
 * lookup and findKey helpers pick a string from an ObjectMap whose values are lists, by exact,
 * lowercased or scanned key.
 */
package lib;

import java.io.File;
import java.io.RandomAccessFile;

public final class StringTable {
    /**
     * Tries an exact get first. Otherwise it scans the map's elements as String keys and takes the
     * list of the first one whose chars equal the key's, lowercasing only the key when
     * caseInsensitive is set. Returns the list's last element, or null when nothing matches or the
     * list is empty.
     */
    private static String findKey(ObjectMap map, String key, boolean caseInsensitive)
    {
        ObjectList2 list = (ObjectList2)map.get(key);
        if (list == null) {
            char[] keyChars = caseInsensitive ? StringUtils.toLowerCase(key.toCharArray()) : key.toCharArray();

            for(Object element : map.elements()) {
                String candidate = (String)element;
                char[] candidateChars = candidate.toCharArray();
                if (!(candidateChars == null ? false : StringUtils.equalsChars(keyChars, keyChars.length, candidateChars, candidateChars.length))) continue;

                list = (ObjectList2)map.get(candidate);
                break;
            }
        }

        if (list == null || list.isEmpty()) return null;
        else return (String)list.get(list.size() - 1);
    }

    /**
     * Looks id up in the index file's entries, then in the data file's. A missing id returns
     * defaultValue, except that a null default with a nonzero id throws IllegalArgumentException.
     */
    public final String getString(int id, String defaultValue)  {
        try {
            byte[] result = readBytes(this.indexEntries, id, this.indexFile);
            if(result == null && this.dataFile != null) {
                result = readBytes(this.dataEntries, id, this.dataFile);
            }

            if (result == null)
            {
                if (defaultValue == null && id != 0) throw new IllegalArgumentException(String.valueOf(id));

                return defaultValue;
            }
            else
            {
                // Continued entries keep their backslash and newline bytes in the file, so each
                // backslash followed by a newline becomes a bare newline; e.g. a, backslash,
                // newline, b decodes to a, newline, b.
                return new String(result, "UTF-8").replace("\\\n", "\n");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * flags picks the strategy. 0 or any unknown value does an exact get and returns the list's
     * current element, and 1 lowercases the key first. 2 and 3 call findKey with and without
     * lowercasing. 4 tries an exact get and then falls back to 1. A null key, including one that
     * toLowerCaseOrNull turns into null, returns null.
     */
    public static String lookup(ObjectMap map, String key, int flags) {
        String found;
        ObjectList2 list;
        while (true)
        {
            if (key == null) return null;
            switch(flags)
            {
                case 1:
                    key = StringUtils.toLowerCaseOrNull(key);
                    flags = 0;
                    continue;

                case 2:
                    return findKey(map, key, true);

                case 3:
                    return findKey(map, key, false);

                case 4:
                    if ((found = lookup(map, key, 0)) != null) return found;

                    flags = 1;
                    continue;

                default:
                    if ((list = (ObjectList2)map.get(key)) == null) return null;
                    else return (String)list.current();
            }
        }
    }

    private final ParallelArrayMap indexEntries;
    private final ParallelArrayMap dataEntries;
    private final File indexFile;
    private final File dataFile;

    /**
     * Parses one id=value file into map, storing for each id a KeyValue of the value's byte offset
     * (as int) and byte length (as char); the values themselves are not kept.
     */
    private static void loadIndex(File file, ObjectMap map)  {
        try {
            GrowableByteBuffer buffer = new GrowableByteBuffer(1024);
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                boolean more = true;
                while(more) {
                    more = StreamCopier.readLineInto(input, buffer);
                    // Loading stops at the first read that leaves the buffer empty.
                    if(buffer.count == 0) break;
                    long trimmed = buffer.trimTrailing("UTF-8");
                    if(buffer.count == 0) continue;

                    // a trailing backslash continues the entry on the next line
                    if(buffer.data[buffer.count - 1] == '\\') {
                        // Restores the trimmed terminator bytes so the buffered entry spans
                        // exactly the file bytes it came from, which keeps the offset arithmetic
                        // below correct across continued lines.
                        buffer.advance((int)trimmed);
                        continue;
                    }

                    // This runs after the continuation test, so data[0] is the first byte of the
                    // whole entry.
                    if(buffer.data[0] == '#') {
                        buffer.clear();
                        continue;
                    }

                    int separator = ArrayUtils2.indexOfEquals(buffer.data, buffer.count);
                    if(separator < 0) throw new IllegalArgumentException(new String(buffer.data, 0, buffer.count));

                    int id = Integer.parseInt(new String(buffer.data, 0, separator, "ASCII"));
                    int length = buffer.count - separator - 1;
                    long offset = input.getFilePointer() - length - trimmed;

                    // Offsets are stored as int, so a value starting past Integer.MAX_VALUE is
                    // rejected.
                    if(offset > 2147483647L) throw new IndexOutOfBoundsException();
                    KeyValue entry = new KeyValue((int)offset, (char)length);
                    // A repeated id within one file is rejected.
                    if(map.putValue(id, entry) != null) throw new UnsupportedOperationException(String.valueOf(id));
                    buffer.clear();
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Opens the file on each call and reads exactly the recorded length at the recorded offset;
     * returns null when key has no entry.
     */
    private static byte[] readBytes(final ObjectMap map, final int key, final File file)  {
        try {
            KeyValue entry;

            if((entry = (KeyValue)map.get(Integer.valueOf(key))) == null) return null;

            byte[] bytes = new byte[((Character)entry.value).charValue()];

            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.seek(((Integer)entry.key).intValue());
                input.readFully(bytes);
            }
            return bytes;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public StringTable(File indexFile) {
        this(indexFile, null);
    }

    public StringTable(File indexFile, File dataFile) {
        int index;
        this.indexEntries = new ParallelArrayMap();
        this.dataEntries = new ParallelArrayMap();
        this.indexFile = indexFile;
        this.dataFile = dataFile;
        loadIndex(indexFile, this.indexEntries);
        this.indexEntries.trimToSize();
        if(this.dataFile != null) {
            loadIndex(dataFile, this.dataEntries);
            index = this.indexEntries.size();
            while(--index >= 0) this.dataEntries.remove(((Integer)this.indexEntries.keyAt(index)));
        }
        this.dataEntries.trimToSize();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
