/*
 * Script-backed filter that can be copied, written out and read back. The written form holds the
 * script path, mode, JSON description and option values, and reading compiles the script again
 * from that path. Rendering hands the frame's pixels to the script function named image only in
 * mode 105; every other mode returns the frame unchanged.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public final class ScriptFilter extends RangeArrayFilter
{
    public ScriptFilter(File scriptFile, int mode, JsonObject engineParams, Invocable engine)
    {
        super(scriptFile, mode, engineParams, engine);
    }

    private ScriptFilter(File scriptFile, JsonObject engineParams, Invocable engine, int mode, Object[] args)
    {
        super(scriptFile, engineParams, engine, mode, args);
    }

    public ScriptFilter()
    {

    }

    @Override
    public final Effect getSelf()
    {
        // The copy shares the file, the description and the engine, while args goes through
        // ArrayUtils2.cloneArray.
        return new ScriptFilter(scriptFile, engineParams, engine, mode, (Object[]) ArrayUtils2.cloneArray(args));
    }

    @Override
    public final void writeFields(ValueWriter output)
    {
        // The field order must match readFields: string, int, object, object.
        output.writeString(scriptFile.getAbsolutePath());
        output.writeInt(mode);
        output.writeObject(engineParams);
        output.writeObject(args);
    }

    @Override
    public final void readFields(ValueReader input, String context, File parentFile)
    {
        try {
            // Reading works only on an instance without an engine, such as one from the
            // no-argument constructor; otherwise it throws.
            if (engine != null) {
                throw new UnsupportedOperationException();
            }

            scriptFile = new File(input.readString(-1));
            mode = input.readInt();
            engineParams = (JsonObject) input.readObject(-1, -1);
            args = (Object[]) input.readObject(-1, -1);

            // The engine is chosen by the file's extension and the file is read as UTF-8.
            // Evaluating the compiled script defines its functions before render calls them
            // through the Invocable.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(scriptFile), "UTF-8")) {
                final CompiledScript compiled = ((Compilable) new ScriptEngineManager().getEngineByExtension(FileUtils.getExtension(scriptFile.getName())))
                        .compile(reader);
                compiled.eval();
                engine = (Invocable) compiled.getEngine();
            }
        }
        catch (Throwable e) {
            // checked exceptions are passed on unchanged
            throw rethrow(e);
        }
    }

    @Override
    public final PictureLoader render(long time, PictureLoader frame, int xOffset, int yOffset, int[] out)
    {
        if (mode == 105) {
            try {
                // The script gets time, pixels, row stride, x, y, width, height and args. With no
                // region, the whole frame is passed at stride getRemaining(). With a region on an
                // alpha frame, the full copy goes in with the region's coordinates. Otherwise only
                // the region is read into its own buffer, so out[8]=4 and out[9]=3 give 12 ints at
                // stride 4, written back with withPixels.
                if (out == null) {
                    int ref[] = frame.copyPixels(null, true);
                    engine.invokeFunction("image", time, ref, frame.getRemaining(), 0, 0, frame.getRemaining(), frame.getFlags(), args);
                    if (!frame.hasAlpha()) {
                        frame.fromPixels(ref);
                    }
                } else if (frame.hasAlpha()) {
                    int ref[] = frame.copyPixels(null, true);
                    engine.invokeFunction("image", time, ref, frame.getRemaining(), out[0], out[1], out[8], out[9], args);
                } else {
                    int ref[] = new int[out[8] * out[9]];
                    frame.readRegion(ref, 0, out[8], out[0], out[1], out[8], out[9]);
                    engine.invokeFunction("image", time, ref, out[8], 0, 0, out[8], out[9], args);
                    frame.withPixels(ref, out[8], out[0], out[1], out[8], out[9]);
                }
            } catch (ScriptException | NoSuchMethodException e) {
                // The new exception carries only the message text.
                throw new RuntimeException(e.getMessage());
            }
        }

        return frame;
    }

    /**
     * Throws the given throwable as it is and never returns. The unchecked cast to T is not
     * checked at run time, so a checked exception leaves without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
