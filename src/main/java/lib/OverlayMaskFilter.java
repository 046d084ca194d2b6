/*
 * Adds a measured source size to the overlay settings. addProperties fills size from the file
 * image for type 105 or from the clip's source dimensions for type 118, throws for any other type,
 * and then hands on to the base class. createWidget reads that size to prefill the width or height
 * field while the matching setting is still 0. render crops the picture using the offset, width
 * and height settings, draws a region over the full picture at the origin and then draws the crop
 * there, and throws when bounds is non-null.
 */
package lib;

import java.lang.reflect.Field;

public class OverlayMaskFilter extends OverlaySettings {

  private final Dimension2 size = new Dimension2();

  @Override
  public final Button createWidget(StringTable table,
      ParamId id, Field field, Object instance, Layer comp, ActionDispatcher dispatcher)
          throws IllegalAccessException
  {
    // Ids 10000104 and 10000105 are the widthMode and heightMode parameters of OverlaySettings.
    // While a setting is 0, its field text shows the measured size instead.
    if (id.id() == 10000104 && widthMode == 0)
    {
        TextField field1 = (TextField) super.createWidget(table,
            id, field, instance, comp, dispatcher);
        field1.setTextAndRefresh(Integer.toString(size.width), true, true);
        return field1;
    }
    else if (id.id() == 10000105 && heightMode == 0)
    {
        TextField field2 = (TextField) super.createWidget(table,
            id, field, instance, comp, dispatcher);
        field2.setTextAndRefresh(Integer.toString(size.height), true, true);
        return field2;
    }
    else
    {
        return super.createWidget(table, id, field, instance, comp, dispatcher);
    }
  }

  @Override
  public final void addProperties(StringTable table,
      FocusContainer parent, GridLayout parentLayout, Layer comp, ActionDispatcher dispatcher) {
    switch (comp.getTypeCode()) {
      case 105:
        ((FileLayer) comp).loadImage(size);
        break;
      case 118: {
        ScaledClip item = (ScaledClip) comp;
        size.set(item.sourceWidth, item.sourceHeight);
        break;
      }

      default:
        throw new UnsupportedOperationException(String.valueOf(comp.getTypeCode()));
    }

    super.addProperties(table, parent, parentLayout, comp, dispatcher);
  }

  @Override
  public final PictureLoader render(long time, PictureLoader img, int border, int reps,
      int[] bounds) {
    if (bounds != null) {
      throw new UnsupportedOperationException();

    } else {
        PictureLoader overlay = ImageOps2.crop(img, false,
            this.offsetX, this.offsetY, this.widthMode, this.heightMode);
        Canvas canvas;
        (canvas = img.getCanvas()).drawRegion(0, 0, 0, img.getRemaining(), img.getFlags());
        canvas.drawPicture(overlay, 0, 0);
        canvas.flush2();
        overlay.flush();
        return img;
    }
  }
}
