package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.Buffer;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngineManager;

/**
 * Base of every effect of a layer: its time range, its parameters (the annotated public fields), the property
 * panel built from them, saving and loading, and the list of the effects the program offers.
 */
public abstract class Effect
{
    /** the built-in effects, in the order of the "+" menu */
    private static final String[] BUILT_IN = {
        "BlurFilter", "CenteredFilterEffect", "ColorAdjustFilter", "ColorMatrixEffect", "ColorizeEffect",
        "ColorRowMapFilter", "ConvolveEffect", "MaskEffect", "MorphologyEffect", "PathPointEffect",
        "MotionFilterEffect", "OverlayMaskFilter", "PerspectiveWarpFilter", "PlaceEffect", "PosterizeEffect",
        "AlphaBlendEffect", "ChannelOption", "FrameRateOption", "IntValueOption", "OptionListField",
        "LabelledEffect", "StringOption", "AudioGainFilter", "TempoPitchFilter", "CompressorCurve",
        "FFmpegArgFilter", "FontChooserField", "PositionSettings", "SubtitleLine", "GridPanel"
    };

    /** the prototypes of the effects offered in the "+" menu, built by {@link #loadAll()} */
    private static final ObjectList prototypes = new ObjectList();

    /** start of the effect in ms, 0 = from the start */
    long startFrame = 0L;

    /** end of the effect in ms, below 0 = to the end */
    long endFrame = -1L;

    /** cached picture of the effect (timeline marker, icon) */
    PictureLoader buffer;

    /** the track of the layer the effect is on */
    MediaTrack track;

    /** the dispatcher the last property panel was applied with */
    private ActionDispatcher host;

    /** @return the string id of the effect's name, above 10000000 */
    public abstract int getEffectId();

    /** @return whether the effect fits a layer of the type code ('v', 'i', 'a', 's', 't') or phase ('c', 'f', 'p') */
    public abstract boolean supports(int type, Layer layer);

    public boolean supportsType(int type)
    {
        return supports(type, null);
    }

    public String getName2(StringTable table)
    {
        return table.getString(getEffectId(), null);
    }

    public String getDescription(StringTable table)
    {
        return table.getString(getEffectId() + 1, null);
    }

    /** @return the provider of the effect, or null */
    public String getStartLabel(StringTable table)
    {
        return null;
    }

    /** @return the category of the effect, or null */
    public String getEndLabel(StringTable table)
    {
        return null;
    }

    /** @return whether the effect may be added several times to one layer */
    public boolean isExcluded()
    {
        return false;
    }

    /** @return whether the effect is listed and can be removed */
    public boolean isVisible()
    {
        return true;
    }

    public boolean isImage()
    {
        return true;
    }

    public boolean hasSpecialType()
    {
        return true;
    }

    public Object getSource()
    {
        return null;
    }

    public boolean isActiveAt(long time)
    {
        return time >= startFrame && (endFrame < 0L || time <= endFrame);
    }

    /**
     * Processes a frame: the whole picture when params is null, else the region (x, y, params[8], params[9]).
     * @return the processed frame
     */
    public PictureLoader render(long pts, PictureLoader picture, int x, int y, int[] params)
    {
        return picture;
    }

    /** Adds the effect's FFmpeg filters to the stream in the given pass. */
    public void onRender(FilteredFrameGrabber stream, int pass)
    {
    }

    public void process(FilteredFrameGrabber stream, int type)
    {
        onRender(stream, type);
    }

    /** Processes the samples of an audio frame. */
    public void setBuffers(Buffer[] buffers)
    {
    }

    public void process(Buffer[] data)
    {
        setBuffers(data);
    }

    /** @return true to drop the frame */
    public boolean handleEvent(Frame2 frame, long time)
    {
        return false;
    }

    /** Called when the effect is put on a layer again (project loaded). */
    public void prepare(Layer layer)
    {
    }

    /** Refreshes the preview after the effect changed. */
    public void restoreImage(ActionDispatcher dispatcher)
    {
    }

    /** Tells the effect what happened to its property popup (-49 new, -50 existing, -51 closed, -52 added...). */
    public void handleAction(int command, PopupMenu popup, ActionDispatcher dispatcher)
    {
    }

    public ActionDispatcher getHost()
    {
        return track != null ? track.dispatcher : host;
    }

    /** @return a new instance with the values of the public fields */
    public Effect getSelf() throws IllegalAccessException, InstantiationException
    {
        Effect copy = (Effect) getClass().newInstance();
        Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field f = fields[i];
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
                continue;
            Object value = f.get(this);
            f.set(copy, f.getType().isPrimitive() ? value : copyValue(value));
        }
        return copy;
    }

    /** @return a deep copy of a field value; arrays of arrays (kernels) are copied row by row */
    private static Object copyValue(Object value)
    {
        if (value instanceof Object[] && value.getClass().getComponentType().isArray())
        {
            Object[] rows = ((Object[]) value).clone();
            for (int i = rows.length; --i >= 0;)
                rows[i] = copyValue(rows[i]);
            return rows;
        }
        return value instanceof String || value instanceof File ? value : Concurrency.copyValue(value);
    }

    /** Writes the public fields: their count, then name and value of each. */
    public void writeFields(ValueWriter out)
    {
        try
        {
            Field[] fields = getSavedFields(getClass());
            out.writeInt(fields.length);
            for (int i = 0; i < fields.length; i++)
            {
                out.writeString(fields[i].getName());
                out.writeObject(fields[i].get(this));
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Reads what {@link #writeFields} wrote; files are moved from the old project folder to the new one. */
    public void readFields(ValueReader in, String oldPrefix, File newBase) throws IllegalAccessException
    {
        for (int n = in.readInt(); --n >= 0;)
        {
            String name = in.readString(-1);
            Object value = in.readObject(-1, -1);
            Field f;
            try
            {
                f = getClass().getField(name);
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
            if (value instanceof File)
                value = ProjectFile.resolvePath(oldPrefix, newBase, (File) value);
            f.set(this, value);
        }
    }

    /** Adds a label and an input for each parameter, one grid row each. */
    public void addProperties(StringTable table, FocusContainer container, GridLayout layout, Layer layer,
                              ActionDispatcher dispatcher)
    {
        Field[] fields = getUiFields(getClass());
        try
        {
            for (int i = 0; i < fields.length; i++)
            {
                Field f = fields[i];
                ParamId id = f.getAnnotation(ParamId.class);
                TextLabel label = new TextLabel().setTextAndRefresh(table.getString(nameOf(id), null), true, true);
                layout.addItem(0, label);
                container.add(label, -1);
                Button widget = createWidget(table, id, f, f.get(this), layer, dispatcher);
                int tip = tipOf(id);
                if (tip != 0)
                    widget.setToolTip(table.getString(tip, null));
                container.add(layout.setItem(1, layout.getRowCount() - 1, widget), -1);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The parameters, then a divider and the start and end time of the effect. */
    public void addFullProperties(StringTable table, PopupMenu menu, GridLayout layout, Layer layer,
                                  ActionDispatcher dispatcher)
    {
        addProperties(table, menu, layout, layer, dispatcher);
        int row = layout.getRowCount();
        menu.add(layout.setItem(0, row, new DividerLine()), -1);
        menu.add(layout.setItem(1, row, new DividerLine()), -1);
        TextLabel label = new TextLabel().setTextAndRefresh(table.getString(1221, null), true, true);
        menu.add(layout.setItem(0, row + 1, label), -1);
        menu.add(layout.setItem(1, row + 1, new TimeEditor().setTime(startFrame, false)), -1);
        label = new TextLabel().setTextAndRefresh(table.getString(1222, null), true, true);
        menu.add(layout.setItem(0, row + 2, label), -1);
        menu.add(layout.setItem(1, row + 2, new TimeEditor().setTime(endFrame < 0L ? layer.length : endFrame, false)), -1);
    }

    /** @return the input for a parameter, chosen by the field's type and annotations */
    public Button createWidget(StringTable table, ParamId id, Field field, Object value, Layer layer,
                               ActionDispatcher dispatcher) throws IllegalAccessException
    {
        Class type = field.getType();
        Options choices = field.getAnnotation(Options.class);
        if (choices != null)
        {
            ValueAttribute select = new ValueAttribute();
            Field[] constants = choices.value().getFields();
            int selected = 0;
            for (int i = 0; i < constants.length; i++)
            {
                ParamId cid = constants[i].getAnnotation(ParamId.class);
                if (cid == null)
                    continue;
                Object constant = constants[i].get(null);
                if (constant.equals(value))
                    selected = select.size();
                select.addAttributeValue(table.getString(nameOf(cid), null), null, true, constant);
            }
            select.selectIndex(selected, false, false);
            return select;
        }
        if (type == boolean.class)
        {
            return new CheckBox().setChecked(((Boolean) value).booleanValue());
        }
        if (type == File.class)
        {
            ParamExtensions ext = field.getAnnotation(ParamExtensions.class);
            FileChooserField chooser = new FileChooserField(0, table.getString(nameOf(id), null),
                ext == null ? null : new FileSelector(3, true, ext.extensions().split(",")));
            return value == null ? chooser : chooser.chooseFile((File) value);
        }
        if (type == int.class || type == long.class)
        {
            ParamRange range = field.getAnnotation(ParamRange.class);
            if (range != null && range.min() != Integer.MIN_VALUE && range.max() != Integer.MAX_VALUE)
            {
                long span = (long) range.max() - range.min();
                SliderNumber slider = null;
                if (span <= 10L)
                    slider = new SteppedSliderNumber();
                else if (span <= 100L || range.type() == 2)
                    slider = new SliderNumber();
                if (slider != null)
                {
                    slider.setMin(range.min()).setMax(range.max());
                    slider.step = range.step();
                    slider.setValueNow(((Number) value).longValue());
                    return slider;
                }
            }
            InputFormat format = field.getAnnotation(InputFormat.class);
            TextField text = format == null ? new TextField((byte) 1, (byte) 0)
                : new TextField((byte) format.kind(), (byte) format.flags());
            text.setTextAndRefresh(String.valueOf(value), true, true);
            return text;
        }
        TextField text = new TextField(type == float.class || type == double.class ? (byte) 3 : (byte) 0, (byte) 0);
        text.setTextAndRefresh(value == null ? "" : String.valueOf(value), true, true);
        return text;
    }

    /** Sets the field from its input. */
    public void applyWidget(ParamId id, Class type, Button widget, Field field, Object instance)
    {
        try
        {
            Object value;
            if (widget instanceof ValueAttribute)
                value = ((ValueAttribute) widget).getCurrentValue();
            else if (widget instanceof SliderNumber)
                value = Long.valueOf(((SliderNumber) widget).current);
            else if (widget instanceof CheckBox)
                value = Boolean.valueOf(((CheckBox) widget).checked);
            else if (widget instanceof FileChooserField)
                value = ((FileChooserField) widget).file;
            else
            {
                String text = ((TextLabel) widget).describe();
                value = text == null ? null : type == String.class ? text.trim() : text.trim().replace(",", "");
                if (type != String.class && value != null && ((String) value).isEmpty())
                    value = "0";
            }
            if (type == int.class)
                value = Integer.valueOf(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt((String) value));
            else if (type == long.class)
                value = Long.valueOf(value instanceof Number ? ((Number) value).longValue() : Long.parseLong((String) value));
            else if (type == float.class)
                value = Float.valueOf((String) value);
            else if (type == double.class)
                value = Double.valueOf((String) value);
            field.set(instance, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the parameters from the inputs of the panel; lenient ignores what does not parse. */
    public void applyValues(Container container, Layer layer, ActionDispatcher dispatcher, boolean lenient)
    {
        if (dispatcher != null)
            host = dispatcher;
        GridLayout layout = (GridLayout) container.layout;
        Field[] fields = getUiFields(getClass());
        for (int i = 0, row = 0; i < fields.length; i++, row++)
        {
            Field f = fields[i];
            while (!(layout.getItem(0, row) instanceof TextLabel))
                row++;
            try
            {
                if (layout.getItem(1, row) instanceof Button)
                    applyWidget(f.getAnnotation(ParamId.class), f.getType(), (Button) layout.getItem(1, row), f, this);
            }
            catch (RuntimeException e)
            {
                if (!lenient)
                    throw e;
            }
        }
    }

    /** Appends the value of a parameter as text, or the name of the chosen constant. */
    public void appendField(Field field, CharBuffer out, Object instance, StringTable table, ParamId id)
    {
        try
        {
            Object value = field.get(instance);
            Options choices = field.getAnnotation(Options.class);
            if (choices != null)
            {
                Field[] constants = choices.value().getFields();
                for (int i = 0; i < constants.length; i++)
                {
                    ParamId cid = constants[i].getAnnotation(ParamId.class);
                    if (cid != null && constants[i].get(null).equals(value))
                    {
                        out.append(table.getString(nameOf(cid), null));
                        return;
                    }
                }
            }
            out.append(value instanceof File ? ((File) value).getName() : String.valueOf(value));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** @return the name of the effect and a "label: value" line for each parameter */
    public String describe(Layer layer, StringTable table, CharBuffer out)
    {
        out.append(getName2(table));
        Field[] fields = getUiFields(getClass());
        for (int i = 0; i < fields.length; i++)
        {
            ParamId id = fields[i].getAnnotation(ParamId.class);
            out.append("\n").append(table.getString(nameOf(id), null)).append(": ");
            appendField(fields[i], out, this, table, id);
        }
        return out.toString();
    }

    /** @return the marker of the effect on the timeline */
    public PictureLoader renderSnapshot(StringTable table, Layer layer)
    {
        return renderIcon(table, layer);
    }

    /** @return the icon of the effect's button: the first letters of its name */
    public PictureLoader renderIcon(StringTable table, Layer layer)
    {
        if (buffer == null)
        {
            String name = getName2(table);
            char[] chars = (name == null || name.isEmpty() ? "?" : name).toCharArray();
            buffer = renderText(chars, Math.min(2, chars.length), 0xFFFFFFFF);
        }
        return buffer;
    }

    /** @return the id of the name of a parameter or choice */
    static int nameOf(ParamId id)
    {
        return id.id() != 0 ? id.id() : id.label();
    }

    /** @return the id of the tooltip of a parameter, 0 if none */
    static int tipOf(ParamId id)
    {
        return id.tip() != 0 ? id.tip() : id.hint() != 0 ? id.hint() : id.altId() != 0 ? id.altId() : id.labelId();
    }

    /** @return the public instance fields with a {@link ParamId}: base class first, then by order */
    static Field[] getUiFields(Class type)
    {
        ObjectList list = new ObjectList();
        collectFields(type, list, true);
        Object[] sorted = new Object[list.size()];
        for (int i = 0; i < sorted.length; i++)
        {
            Object f = list.get(i);
            int j = i;
            for (; j > 0 && new FieldOrderComparator().compare(sorted[j - 1], f) > 0; j--)
                sorted[j] = sorted[j - 1];
            sorted[j] = f;
        }
        Field[] fields = new Field[sorted.length];
        System.arraycopy(sorted, 0, fields, 0, sorted.length);
        return fields;
    }

    /** @return every public instance field that is not final, base class first */
    static Field[] getSavedFields(Class type)
    {
        ObjectList list = new ObjectList();
        collectFields(type, list, false);
        Field[] fields = new Field[list.size()];
        for (int i = 0; i < fields.length; i++)
            fields[i] = (Field) list.get(i);
        return fields;
    }

    private static void collectFields(Class type, ObjectList out, boolean shown)
    {
        if (type == Effect.class || type == Object.class)
            return;
        collectFields(type.getSuperclass(), out, shown);
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            int mod = fields[i].getModifiers();
            if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod))
                continue;
            if (shown && !fields[i].isAnnotationPresent(ParamId.class))
                continue;
            out.add(fields[i]);
        }
    }

    /**
     * Builds the prototypes of the built-in effects, then reads the plugins: each JSON descriptor in the
     * "plugins" folder names a script ("script"), a native library ("library") or the id of an effect whose
     * values it presets ("effect").
     */
    public static void loadAll()
    {
        prototypes.clear();
        for (int i = 0; i < BUILT_IN.length; i++)
        {
            try
            {
                prototypes.add(Class.forName("lib." + BUILT_IN[i]).getConstructor().newInstance());
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                Log.log((byte) 6, e);
            }
        }

        File[] files = new File(ConfigStore.getDirectory(), "plugins").listFiles();
        if (files == null)
            return;
        java.util.Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            if (!file.getName().endsWith(".json"))
                continue;
            try
            {
                Effect plugin = loadPlugin(file);
                if (plugin != null)
                    prototypes.add(plugin);
            }
            catch (Exception e)
            {
                Log.log((byte) 6, e);
            }
        }
    }

    private static Effect loadPlugin(File file) throws Exception
    {
        JsonObject json;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
        {
            json = new JsonObject(reader);
        }
        File dir = file.getParentFile();
        int type = ((Number) json.getOrDefault("type", Integer.valueOf(105))).intValue();
        String script = (String) json.getOrDefault("script", null);
        if (script != null)
        {
            File scriptFile = new File(dir, script);
            CompiledScript compiled;
            try (Reader reader = new InputStreamReader(new FileInputStream(scriptFile), "UTF-8"))
            {
                compiled = ((Compilable) new ScriptEngineManager()
                    .getEngineByExtension(FileUtils.getExtension(scriptFile.getName()))).compile(reader);
            }
            compiled.eval();
            return new ScriptFilter(scriptFile, type, json, (Invocable) compiled.getEngine());
        }
        String library = (String) json.getOrDefault("library", null);
        if (library != null)
            return new NativeImageFilter(file, type, json, new File(dir, library));
        Object effect = json.getOrDefault("effect", null);
        if (effect != null)
        {
            int id = ((Number) effect).intValue();
            for (int i = 0; i < prototypes.size(); i++)
            {
                Effect proto = (Effect) prototypes.get(i);
                if (proto.getEffectId() == id)
                    return new ReflectiveOptionsLoader(proto, json);
            }
        }
        return null;
    }

    /** Adds a button for each effect that fits the layer and is not on it yet (unless it may repeat). */
    public static void addMenuItems(StringTable table, PopupMenu menu, ActionDispatcher dispatcher, Layer layer)
    {
        int type = layer.getTypeCode();
        for (int i = 0; i < prototypes.size(); i++)
        {
            Effect proto = (Effect) prototypes.get(i);
            if (!proto.supports(type, layer) || !proto.isVisible())
                continue;
            if (!proto.isExcluded() && isOnLayer(proto, layer))
                continue;
            try
            {
                TextButton item = new TextButton();
                item.setTextAndRefresh(proto.getName2(table), true, true);
                item.setToolTip(proto.getDescription(table));
                ((Button) item).tag = proto.getSelf();
                item.setListener(dispatcher, Integer.valueOf(proto.getEffectId()));
                menu.add(item, -1);
            }
            catch (IllegalAccessException | InstantiationException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean isOnLayer(Effect proto, Layer layer)
    {
        Class type = proto instanceof EffectWrapper ? ((EffectWrapper) proto).inner.getClass() : proto.getClass();
        for (int i = layer.children.size(); --i >= 0;)
        {
            if (layer.children.get(i).getClass() == type)
                return true;
        }
        return false;
    }

    /** Reads an effect written by {@link #writeEffect}. */
    public static Effect readEffect(ValueReader in, String oldPrefix, File newBase)
    {
        try
        {
            Effect effect = (Effect) Class.forName(in.readString(-1)).getConstructor().newInstance();
            effect.startFrame = in.readLong();
            effect.endFrame = in.readLong();
            effect.readFields(in, oldPrefix, newBase);
            return effect;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the class, the time range and the fields of an effect. */
    public static void writeEffect(Effect effect, ValueWriter out)
    {
        out.writeString(effect.getClass().getName());
        out.writeLong(effect.startFrame);
        out.writeLong(effect.endFrame);
        effect.writeFields(out);
    }

    /** @return a copy of the effect with the same values and time range */
    public static Effect copy(Effect effect)
    {
        try
        {
            Effect copy = effect.getSelf();
            copy.startFrame = effect.startFrame;
            copy.endFrame = effect.endFrame;
            copy.track = effect.track;
            copy.host = effect.host;
            return copy;
        }
        catch (IllegalAccessException | InstantiationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static void apply(Effect effect, Layer layer)
    {
        effect.prepare(layer);
    }

    /** @return a picture of the text in the colour on a transparent background */
    public static PictureLoader renderText(char[] text, int length, int argb)
    {
        FontLoader font = FontLoader.createFont();
        PictureLoader measure = PictureLoader.create(1, 1, 256, true);
        Canvas canvas = measure.getCanvas();
        canvas.attach(font);
        int w = canvas.writeChars(text, length) + 2, h = canvas.getWidth();
        canvas.flush2();
        PictureLoader picture = PictureLoader.create(Math.max(1, w), Math.max(1, h), 256, true);
        canvas = picture.getCanvas();
        canvas.attach(font);
        canvas.setStyle(argb);
        canvas.drawChars(text, 0, length, 1, 0);
        canvas.flush2();
        return picture;
    }

    public static int getEffectIdOf(Effect effect)
    {
        return effect.getEffectId();
    }

    public static boolean supports(Effect effect, int type, Layer layer)
    {
        return effect.supports(type, layer);
    }

    public static boolean isExcluded(Effect effect)
    {
        return effect.isExcluded();
    }

    /** Applies the panel's values leniently (live preview while editing). */
    public static void applyValues(Effect effect, Container container, Layer layer, ActionDispatcher dispatcher)
    {
        effect.applyValues(container, layer, dispatcher, true);
    }
}
