/*
 * Keeps a static list of picture providers and offers factories that ask each provider in turn.
 * register adds a provider only when its isEmpty4 is true and the list does not already contain
 * it. Each factory walks the list from the last registered provider back to the first and returns
 * the first non-null result; if none answers, it throws UnsupportedOperationException. convert
 * creates a picture the size of the source and draws the source into it, and subclasses add
 * whole-picture pixel replacement through withPixels.
 */
package lib;

import java.io.File;

public abstract class PictureLoader extends Picture {
    /**
     * Shared by every factory; the order matters because later registrations are asked first.
     */
    private static ObjectList providers = new ObjectList();

    public static void register(Canvas2 provider) {
        // A provider whose isEmpty4 is false is ignored, and so is one the list already contains.
        if (!provider.isEmpty4() || providers.contains(provider)) {
            return;
        }

        providers.append(provider);
    }

    public static final ObjectList getProviders() {
        return providers;
    }

    /**
     * With providers A and then B registered, B is asked first and A only if B returns null.
     */
    public static Canvas2 createFrom(Object input) {
        int i = providers.size;
        while (--i >= 0) {
            Canvas2 result = ((Canvas2) providers.get(i)).append2(input);
            if (result != null) {
                return result;
            }
        }

        throw new UnsupportedOperationException();
    }

    public static PictureLoader create(int width, int height, int colorType, boolean immediate) {
        int i = providers.size;
        while (--i >= 0) {
            Canvas2 provider = (Canvas2) providers.get(i);
            PictureLoader mask = provider.createMask(width, height, colorType, immediate);
            if (mask != null) {
                return mask;
            }
        }

        // Unlike the other factories, this exception carries the class's simple name as its
        // message.
        throw new UnsupportedOperationException(PictureLoader.class.getSimpleName());
    }

    public static Picture createPicture(int width, int height, int colorType, Object parent) {
        int i = providers.size;
        while (--i >= 0) {
            Canvas2 provider = (Canvas2) providers.get(i);
            Picture res = provider.createSurface(width, height, colorType, parent);
            if (res != null) {
                return res;
            }
        }

        throw new UnsupportedOperationException();
    }

    public static PictureLoader createFromName(String name) {
        int i = providers.size;
        while (--i >= 0) {
            Canvas2 provider = (Canvas2) providers.get(i);
            PictureLoader result = provider.loadFromName(name);
            if (result != null) {
                return result;
            }
        }

        throw new UnsupportedOperationException();
    }

    public static PictureLoader createFromFile(File file) {
        int i = providers.size;
        while (--i >= 0) {
            PictureLoader result = ((Canvas2) providers.get(i)).loadFromFile(file);
            if (result != null) {
                return result;
            }
        }

        throw new UnsupportedOperationException();
    }

    public static PictureLoader convert(Canvas2 source, int colorType, boolean immediate) {
        // The size comes from the source's getRemaining and getFlags, and flush2 is called on the
        // canvas that drawPicture returns.
        PictureLoader result = create(source.getRemaining(), source.getFlags(), colorType, immediate);
        result.getCanvas().drawPicture(source, 0, 0).flush2();

        return result;
    }

    @Override
    public boolean hasAlpha() {
        return super.hasAlpha();
    }

    public abstract PictureLoader withPixels(int[] pixels, int scanSize, int x, int y, int width, int height);

    /**
     * Replaces the whole picture: the scan width equals the width, starting at 0,0, over the full
     * height.
     */
    public final PictureLoader fromPixels(int[] pixels) {
        return withPixels(pixels, getRemaining(), 0, 0, getRemaining(), getFlags());
    }
}
