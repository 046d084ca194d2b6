/*
 * Wraps a native library, loaded through JNA, as an effect whose name, description, labels and
 * options come from a JSON config. The public loading constructor loads the library and fills one
 * int per entry of the config's options array. The package constructor reuses a library and value
 * array that are already loaded. Option i pairs with values[i], so the two must stay the same
 * length.
 */
package lib;

import com.sun.jna.Native;

import java.io.File;

public class NativeFilterBase extends Effect {

    File file;
    int mediaType;
    JsonObject config;
    ImageLibrary library;
    /**
     * Holds one int per options entry, in the same order, and is passed as the args of the native
     * call.
     */
    int[] values;
    File libraryFile;

    public NativeFilterBase(File libraryPath,
            int mediaType, JsonObject config,
            File libraryFile) {
        this.file = libraryPath;
        this.libraryFile = libraryFile;
        this.mediaType = mediaType;
        this.config = config;
        // Native.load throws if the file cannot be loaded, so a bad libraryFile makes construction
        // fail before any value is read.
        this.library = Native.load(
            libraryFile.getAbsolutePath(), ImageLibrary.class);

        JsonArray options = (JsonArray) config
            .getTyped("options", JsonArray.class);
        this.values = new int[options.size()];
        for (int i = 0, l = options.size(); i < l; i++) {
            // Each option must be a JSON object; a missing value becomes 0, and the cast needs an
            // Integer when one is present.
            this.values[i] = (Integer) ((JsonObject) options
                .getAs(i, JsonObject.class, null))
                .getOrDefault("value", 0);
        }
    }

    /**
     * Leaves every field null, so state can be filled in later by readFields.
     */
    public NativeFilterBase() {}

    /**
     * Keeps the given library and args array as they are, so callers that want independent values
     * pass a copy, as getSelf does.
     */
    NativeFilterBase(File libraryPath, JsonObject config,
            int mediaType, int[] args, ImageLibrary library, File libraryFile) {
        this.file = libraryPath;
        this.libraryFile = libraryFile;
        this.mediaType = mediaType;
        this.config = config;
        this.values = args;
        this.library = library;
    }

    @Override
    public final String getName2(StringTable table) {
        return (String) this.config.getOrDefault("name", "script");
    }

    @Override
    public final String getDescription(StringTable table) {
        return (String) this.config.getOrDefault("description", "");
    }

    @Override
    public final boolean isExcluded() {
        return (boolean) this.config
            .getAs("repeat", null, Boolean.FALSE, true);
    }

    @Override
    public final String getStartLabel(StringTable table) {
        return (String) this.config.getOrDefault("provider", "unknown");
    }

    @Override
    public final String getEndLabel(StringTable table) {
        // The name shown here comes from config, while the end label keeps the superclass name.
        return super.getName2(table);
    }

    @Override
    public final String describe(Layer sl, StringTable table, CharBuffer buffer) {
        super.describe(sl, table, buffer);
        // Each option adds a line of name, colon and value, and the last newline is then trimmed.
        // With an empty options list, only this separator is added and then removed, so the
        // superclass text comes back unchanged.
        buffer.appendRepeat('\n', 1);
        JsonObject obj;
        JsonArray options = (JsonArray) this.config
            .getTyped("options", JsonArray.class);
        for (int i = 0, l = options.size(); i < l; i++) {
            obj = (JsonObject) options.getAs(i,
                JsonObject.class, null);
            buffer.append((String) obj
                .getOrDefault("name", "value"));
            buffer.append(": ");
            buffer.append(this.values[i]);
            buffer.appendRepeat('\n', 1);
        }
        // drop the trailing line break
        buffer.setLength(buffer.length - 1);
        return buffer.toString();
    }

    @Override
    public final int getEffectId() {
        return 10000005;
    }

    @Override
    public final boolean supports(int mediaType, Layer sl) {
        // Matches its own media type exactly, and the only cross match is a 105 filter asked about
        // 118. For example, a 105 filter accepts 105 and 118, while a 118 filter accepts only 118.
        return ((this.mediaType != mediaType) ?
            (mediaType == 118 &&
              this.mediaType == 105) :
            true
        );
    }
}
