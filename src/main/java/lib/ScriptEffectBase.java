/*
 * Effect backed by a compiled script, whose name, description, provider and repeat flag come from
 * a JSON description. The options array in that JSON and the args array run in parallel: the first
 * constructor copies each option's value into args at the same index, and describe pairs option
 * i's name with args[i]. Support is decided by the stored mode.
 */
package lib;

import java.io.File;

import javax.script.Invocable;

/**
 * A base implementation that can be customised by options
 */
public class ScriptEffectBase extends Effect
{
    /** the script source */
    File scriptFile;

    /** what kind of effect */
    int mode;

    /** description and options of the script */
    JsonObject engineParams;

    /** the compiled script */
    Invocable engine;

    /** the values of the options, passed to the script */
    Object[] args;

    public ScriptEffectBase(File scriptFile, int mode, JsonObject settings, Invocable engine)
    {
        this.scriptFile = scriptFile;
        this.mode = mode;
        this.engineParams = settings;
        this.engine = engine;

        // An empty options array gives an empty args array.
        JsonArray optionsList = (JsonArray) settings.getTyped("options", JsonArray.class);
        args = new Object[optionsList.size()];
        for (int i = 0, l = optionsList.size(); i < l; i++) {
            JsonObject arg = (JsonObject) optionsList.getAs(i, JsonObject.class, null);
            args[i] = arg.get("value");
        }
    }

    public ScriptEffectBase()
    {

    }

    /**
     * The given args array is stored as passed; ScriptFilter's copies hand in a cloneArray result
     * here.
     */
    ScriptEffectBase(File scriptFile, JsonObject engineParams, Invocable engine, int mode, Object[] args)
    {
        this.scriptFile = scriptFile;
        this.engineParams = engineParams;
        this.engine = engine;
        this.mode = mode;
        this.args = args;
    }

    @Override
    public final String getName2(StringTable messages)
    {
        return (String) engineParams.getOrDefault("name", "script");
    }

    @Override
    public final String getDescription(StringTable messages)
    {
        return (String) engineParams.getOrDefault("description", "");
    }

    @Override
    public final boolean isExcluded()
    {
        // The repeat flag, false when missing, marks the effect as excluded.
        return (Boolean) engineParams.getAs("repeat", null, Boolean.FALSE, true);
    }

    @Override
    public final String getStartLabel(StringTable messages)
    {
        return (String) engineParams.getOrDefault("provider", "unknown");
    }

    @Override
    public final String getEndLabel(StringTable messages)
    {
        // The end label is the base Effect name, while getName2 returns the script's own name.
        return super.getName2(messages);
    }

    @Override
    public final String describe(Layer ref, StringTable messages, CharBuffer find)
    {
        // The base text is written into find and its return value is ignored. Every option line
        // ends with a newline and the last character is then cut, so options [radius] with args
        // [3] end the text with the line radius: 3, and with no options only the added newline is
        // removed.
        super.describe(ref, messages, find);
        find.appendRepeat('\n', 1);
        JsonArray options = (JsonArray) engineParams.getTyped("options", JsonArray.class);
        for (int i = 0, l = options.size(); i < l; i++) {
            JsonObject section = (JsonObject) options.getAs(i, JsonObject.class, null);
            find.append((String) section.getOrDefault("name", "value"));
            find.append(": ");
            find.append(args[i]);
            find.appendRepeat('\n', 1);
        }
        find.setLength(find.length - 1);
        return find.toString();
    }

    @Override
    public final int getEffectId()
    {
        return 10000004;
    }

    @Override
    public final boolean supports(int code, Layer c)
    {
        // Mode 105 also answers true for code 118; any other mode answers true only for its own
        // code.
        if (code == mode) {
            return true;
        }

        if (code == 118 && mode == 105) {
            return true;
        }

        return false;
    }
}
