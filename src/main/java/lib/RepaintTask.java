/*
 * Shows and hides still-picture layers as the playback clock crosses each layer's time window.
 * ScenePlayer.rebuildSchedule registers layers through resetState and applyEffects, render
 * rebuilds one layer after its effects change, and run pushes every placement once with renderAll.
 * After that, run loops updateVisibility and sleeps until the next window edge. Both maps share
 * one packed Integer key per layer. wakeUp cuts the sleep short, so a seek takes effect at once.
 */
package lib;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public final class RepaintTask extends StoppableTask {
    private final ScenePlayer owner;
    /**
     * Maps the packed key to a ValueNode: key holds the copied effects, value the picture, third
     * the channel value, fourth and fifth the x and y offset, and slot6 to value2 the
     * CenteredFilterEffect settings. It is also the monitor that run sleeps on.
     */
    final SortedMap activeEntries = new FlexMap();
    /**
     * Maps each Layer to a MapEntry of its packed key and a flag that is true while the owner has
     * been told the layer is shown.
     */
    final SortedMap pendingTasks = new FlexMap();
    private long sleepInterval = 10;

    RepaintTask(ScenePlayer owner) {
        this.owner = owner;
    }

    /**
     * Gives null for layers not registered here, which lets ScenePlayer.indexOf fall back to its
     * streams.
     */
    public final Integer lookupIndex(Layer track) {
        KeyValue entry = (KeyValue)pendingTasks.get(track);
        if (entry != null)
            return (Integer) entry.key;
        return null;
    }

    public final boolean isIdle() {
        return activeEntries.isEmpty();
    }

    /**
     * Reloads the picture from the layer's file and zeroes every placement value, so effects
     * always start from a fresh picture; the old picture is flushed first.
     */
    final void resetState(Layer overlay, ValueNode node) {
        ((ObjectList2)node.key).clear();
        if (node.value != null)
            ((PictureLoader) node.value).flush();
        PictureLoader decoded = PictureLoader.createFromFile(overlay.getFile());
        // Converts any picture that lacks alpha or doesn't have 256 channels, so every effect sees
        // one format.
        if (!decoded.hasAlpha() || decoded.getChannels() != 256)
            decoded = PictureLoader.convert(decoded, 256, true);
        node.value = decoded;
        node.third = Integer.valueOf(0);
        node.fourth = Integer.valueOf(0);
        node.fifth = Integer.valueOf(0);
        node.slot6 = Integer.valueOf(0);
        node.slot7 = Integer.valueOf(0);
        node.slot8 = Integer.valueOf(0);
        node.value2 = Integer.valueOf(0);
        sleepInterval = 10;
    }

    final void wakeUp() {
        synchronized (activeEntries) {
            activeEntries.notifyAll();
        }
    }

    /**
     * Returns at once for layers not registered here. The placement is the PlaceEffect offset plus
     * the picture size: offset 100,50 with a 320 by 240 picture gives 100,50 to 420,290.
     */
    final void render(Layer overlay) {
        KeyValue entry = (KeyValue) pendingTasks.get(overlay);
        if (entry == null) return;
        ValueNode node = (ValueNode) activeEntries.get(entry.key);
        resetState(overlay, node);
        applyEffects(overlay.children, node);
        ((ObjectList2)node.key).trim();
        int width = ((PictureLoader) node.value).getWidth();
        int height = ((PictureLoader) node.value).getHeight();
        owner.onLayout(overlay, ((Integer) entry.key).intValue(), 0, 0, width, height,
                ((Integer) node.fourth).intValue(), ((Integer) node.fifth).intValue(),
                ((Integer) node.fourth).intValue() + width, ((Integer) node.fifth).intValue() + height,
                ((Integer) node.slot6).intValue(), ((Integer) node.slot7).intValue(),
                ((Integer) node.slot8).intValue(), ((Integer) node.value2).intValue(),
                (PictureLoader) node.value, ((Integer) node.third).intValue(),
                (ObjectList2) node.key);
    }

    /**
     * The first pass takes the last ChannelOption, so its value is set before any PlaceEffect
     * resize, whatever the list order. The second pass applies effects in list order, each on the
     * picture the previous one left.
     */
    static void applyEffects(ObjectList2 effects, ValueNode node) {
        for (Effect effect : (Iterable<Effect>) effects.elements()) {
            if (effect instanceof ChannelOption) {
                int channel = ((ChannelOption) effect).value;
                node.third = Integer.valueOf(channel);
            }
        }
        for (Effect effect : (Iterable<Effect>) effects.elements()) {
            if (effect instanceof OverlayMaskFilter) {
                OverlayMaskFilter mask = (OverlayMaskFilter) effect;
                PictureLoader lastImage = (PictureLoader) node.value;
                node.value = ImageOps2.crop(lastImage, false, mask.offsetX, mask.offsetY, mask.widthMode, mask.heightMode);
                lastImage.flush();
            } else if (effect instanceof PlaceEffect) {
                PlaceEffect resize = (PlaceEffect) effect;
                node.fourth = Integer.valueOf(resize.offsetX);
                node.fifth = Integer.valueOf(resize.offsetY);
                PictureLoader lastImage = (PictureLoader) node.value;
                // Resizes only when the size differs, so an unchanged PlaceEffect just moves the
                // picture.
                if (resize.width != lastImage.getRemaining() || resize.height != lastImage.getFlags()) {
                    PictureLoader resized = ImageTiler.rasterSurfaceRender(lastImage, ((Integer) node.third).intValue(), resize.width, resize.height);
                    node.value = resized;
                    lastImage.flush();
                }
            } else if (effect instanceof CenteredFilterEffect) {
                CenteredFilterEffect crop = (CenteredFilterEffect) effect;
                node.slot6 = Integer.valueOf(crop.kind);
                node.slot7 = Integer.valueOf(crop.width);
                node.slot8 = Integer.valueOf(crop.height);
                node.value2 = Integer.valueOf(crop.sampling);
            } else if (effect instanceof MorphologyEffect) {
                PictureLoader bitmap = (PictureLoader) node.value;
                int[] bounds = new int[14];
                bounds[2] = bitmap.getRemaining();
                bounds[3] = bitmap.getFlags();
                bounds[6] = bitmap.getRemaining();
                bounds[7] = bitmap.getFlags();
                bounds[8] = bitmap.getRemaining();
                bounds[9] = bitmap.getFlags();
                PictureLoader result = effect.render(0L, bitmap, 0, 0, bounds);
                node.value = result;
            } else if (effect.supportsType(118)) {
                ((ObjectList2)node.key).add(Effect.copy(effect));
            }
        }
    }

    private void setActive(Layer overlay, MapEntry entry, boolean active) {
        if (active)
            owner.onAdd(overlay, ((Integer) entry.key));
        else
            owner.onRemove(overlay, ((Integer) entry.key));
        entry.value = Boolean.valueOf(active);
    }

    /**
     * Starts from a 60-second cap and lowers sleepInterval to the nearest window edge. At elapsed
     * 5000, a layer spanning 8000 to 12000 stays hidden and gives 3000, and one spanning 4000 to
     * 6000 is shown and gives 1000, so run sleeps 1000 ms.
     */
    private void updateVisibility() {
        long elapsed = owner.elapsedTime();
        // Beyond 86,400,000 ms (one day) nothing is updated, and the previous sleepInterval stays.
        if (elapsed > 86400000) return;
        sleepInterval = 60000;
        Iterator it = pendingTasks.keys().iterator();
        while (it.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) it.next();
            Layer overlay = (Layer) mapEntry.getKey();
            long startDelta = overlay.startTime - elapsed;
            long endDelta = overlay.getEndPosition() - elapsed;
            // A layer is shown from startTime up to, but not including, its end position; the
            // owner hears only of changes, so repeated passes send nothing.
            if (startDelta <= 0 && endDelta > 0) {
                if (!((Boolean) ((MapEntry) mapEntry.getValue()).value).booleanValue()) {
                    setActive(overlay, (MapEntry) mapEntry.getValue(), true);
                    ((MapEntry) mapEntry.getValue()).value = Boolean.valueOf(true);
                }
                sleepInterval = MathUtils.min(endDelta, sleepInterval);
            } else {
                if (((Boolean) ((MapEntry) mapEntry.getValue()).value).booleanValue()) {
                    setActive(overlay, (MapEntry) mapEntry.getValue(), false);
                    ((MapEntry) mapEntry.getValue()).value = Boolean.valueOf(false);
                }
                if (startDelta > 0)
                    sleepInterval = MathUtils.min(startDelta, sleepInterval);
                else if (endDelta < 0)
                    sleepInterval = MathUtils.min(-endDelta, sleepInterval);
            }
        }
    }

    /**
     * Sends every layer's placement, then marks each one hidden with an onRemove, so
     * updateVisibility afterwards shows just the layers in range.
     */
    private void renderAll() {
        Iterator it = pendingTasks.keys().iterator();
        while (it.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) it.next();
            Layer overlay = (Layer) mapEntry.getKey();
            ValueNode node = (ValueNode) activeEntries.get(((MapEntry) mapEntry.getValue()).key);
            int width = ((PictureLoader) node.value).getWidth();
            int height = ((PictureLoader) node.value).getHeight();
            owner.onLayout(overlay, ((Integer) ((MapEntry) mapEntry.getValue()).key).intValue(), 0, 0, width, height,
                    ((Integer) node.fourth).intValue(), ((Integer) node.fifth).intValue(),
                    ((Integer) node.fourth).intValue() + width, ((Integer) node.fifth).intValue() + height,
                    ((Integer) node.slot6).intValue(), ((Integer) node.slot7).intValue(),
                    ((Integer) node.slot8).intValue(), ((Integer) node.value2).intValue(),
                    (PictureLoader) node.value, ((Integer) node.third).intValue(),
                    (ObjectList2) node.key);
            setActive(overlay, (MapEntry) mapEntry.getValue(), false);
        }
    }

    @Override
    public final void run() {
        try {
            // Keeps the IOException handler legal, since Java rejects catching a checked exception
            // the body cannot throw.
            if (false) {
                throw (IOException) null;
            }
            renderAll();
            // An interrupt during the wait ends the thread through the handler below.
            while (isStarted()) {
                updateVisibility();
                synchronized (activeEntries) {
                    activeEntries.wait(sleepInterval);
                }
            }
        } catch (InterruptedException e) {
            // interrupted: leave the loop
        } catch (IOException e) {
            Log.log((byte) 4, e);
        }
    }

    @Override
    public final String getThreadName() {
        return this.getClass().getSimpleName();
    }
}
