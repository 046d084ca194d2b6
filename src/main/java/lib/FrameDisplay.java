/*
 * Wraps a NativeWindow, built from a view and a title, as a Canvas2. The constructor registers the
 * new instance with PictureLoader, and show then sizes, wires and displays the window. The window
 * object serves as its own key, mouse, input-method, component, window and drop listener. Of the
 * factory methods, only createSurface with a null tag and createMask with surface false produce
 * images; the others return null.
 */
package lib;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.image.BufferedImage;
import java.io.File;

public final class FrameDisplay implements Canvas2 {
   private final NativeWindow frame;

   /**
    * Maps blend codes to BufferedImage types: 0 gives TYPE_INT_RGB, 2 gives TYPE_INT_ARGB, and
    * every other value falls through to TYPE_INT_ARGB_PRE.
    */
   public static int toImageType(final int blend) {
      switch (blend) {
      case 0:
         return BufferedImage.TYPE_INT_RGB;

      case 2:
         return BufferedImage.TYPE_INT_ARGB;
      }

      return BufferedImage.TYPE_INT_ARGB_PRE;
   }

   /**
    * Maps 1 to 0 and 2 to 2; any other input gives 256.
    */
   public static int toTransparency(final int alpha) {
      switch (alpha) {
      case 1:
         return 0;

      case 2:
         return 2;
      }

      return 256;
   }

   public FrameDisplay(final PictureView view, final String title) {
      this.frame = new NativeWindow(view, title);
      PictureLoader.register(this);
   }

   public final void show() {
      {
         final PictureLoader picture;

         // The 640x480 floor is set before pack, which enlarges a packed size that falls below the
         // minimum.
         this.frame.setMinimumSize(new Dimension(640, 480));

         // The icon is set only when the context has a picture, converted to an AWT Image through
         // getAs.
         if ((picture = this.frame.context.getPicture()) != null) {
            this.frame.setIconImage((Image) picture.getAs(Image.class));
         }
      }

      this.frame.getToolkit().setDynamicLayout(false);
      this.frame.setLocationByPlatform(true);
      // With focus traversal keys disabled, Tab and Shift-Tab reach the key listener instead of
      // moving focus.
      this.frame.setFocusTraversalKeysEnabled(false);
      this.frame.setResizable(true);
      NativeWindow.restoreWindowBounds(this.frame);
      {
         this.frame.addKeyListener(this.frame);

         this.frame.addMouseListener(this.frame);
         this.frame.addMouseMotionListener(this.frame);
         this.frame.addMouseWheelListener(this.frame);

         this.frame.addInputMethodListener(this.frame);

         this.frame.addComponentListener(this.frame);

         this.frame.addWindowListener(this.frame);

         // The DropTarget attaches itself to the frame, so the instance need not be kept; it
         // accepts copy or move drops.
         new DropTarget(this.frame, DnDConstants.ACTION_COPY_OR_MOVE, this.frame);
      }
      this.frame.pack();
      this.frame.setVisible(true);
   }

   @Override
   public final boolean equals(final Object obj) {
      // Any two FrameDisplay instances compare equal, since only the runtime class is checked.
      return !(obj == null || obj.getClass() != this.getClass());
   }

   @Override
   public final boolean isEmpty4() {
      return true;
   }

   @Override
   public final Canvas2 append2(final Object value) {
      return null;
   }

   @Override
   public final Picture createSurface(final int width, final int height, final int blend, final Object tag) {
      Picture picture;

      // A non-null tag yields no surface.
      if (tag == null) {
         picture = PictureLoader.createPicture(width, height, blend, this.frame);
      } else {
         picture = null;
      }

      return picture;
   }

   @Override
   public final PictureLoader createMask(final int width, final int height, final int alpha, final boolean surface) {
      if (surface) {
         return null;
      }

      // The image comes from the frame's GraphicsConfiguration, so it is compatible with that
      // display, and alpha is read as a blend code by toImageType.
      return (PictureLoader) PictureLoader.createFrom(this.frame.getGraphicsConfiguration().createCompatibleImage(width, height, FrameDisplay.toImageType(alpha)));
   }

   @Override
   public final PictureLoader loadFromName(final String name) {
      return null;
   }

   @Override
   public final PictureLoader loadFromFile(final File file) {
      return null;
   }

   @Override
   public final FontLoader openStream(final String align, final boolean width, final String style, final int start, final int height) {
      return null;
   }
}
