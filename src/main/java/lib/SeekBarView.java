/*
 * Draws and positions a draggable vertical mark that slides horizontally along a track. layoutMark
 * derives the track rectangle bounds2 from the parent and sibling views, and onBoundsChanged
 * places the mark inside it. Drag events arrive through onEvent, are clamped to the track and
 * passed to seekTo, which moves the mark and can recompute the fractional position and fire an
 * event. measureHeight must run before layout, because it sets markWidth, which both layout and
 * painting use.
 */
package lib;

public class SeekBarView extends Button implements EventListener {
   BaseWidget parentView;
   public BaseWidget siblingView;
   public int offset = 0;
   private int margin = 7;
   /**
    * Fraction of the track width where the mark sits; a negative value means unset, so the mark is
    * placed at the track's left edge.
    */
   public double position = -1.0D;
   /**
    * Track rectangle filled by layoutMark; the mark's left edge moves between bounds2.x and its
    * inclusive right end.
    */
   public final Rect bounds2 = new Rect();
   public int markWidth;

   public SeekBarView() {
      this.setCaption("ScreenVMark");
   }

   @Override
   public final Appearance createStyle() {
      return super.createStyle().setBorderNotified(0, 0, -16777216).setMargin(0, 0, 0, 0, true).setPadding(0, 0, 0, 0, true).setColorsNotified(-16711936, 0, 0, 0, 0, 0);
   }

   public final void setParentView(BaseWidget parentView, boolean refresh) {
      this.parentView = parentView;
      if (refresh) {
         this.markDirtyFrom(this);
      }

   }

   public final void setSiblingView(BaseWidget siblingView, boolean refresh) {
      this.siblingView = siblingView;
      if (refresh) {
         this.markDirtyFrom(this);
      }
   }

   public final void setOffset(int offset, boolean relayout) {
      // A positive offset extends the track's right end past the parent's inner right edge.
      this.offset = offset;
      if (relayout) {
         this.layoutMark(this.bounds2, this.markWidth);
      }

   }

   public void seekTo(int x, boolean notify, int eventType) {
      ViewHelper.resizeTo(this, (Rect)null);
      this.setPosition(x, this.bounds.y, false);
      if (notify) {
         // Inverse of positionToX: with track x 10 and width 200, a mark at x 60 gives (60 - 10) /
         // 200 = 0.25.
         this.position = (double)(this.bounds.x - this.bounds2.x) / (double)this.bounds2.width;
         super.fire(eventType, -1, -1);
      }

      this.propagateLayout(this, (Rect)null);
   }

   private int positionToX(double fraction) {
      // With track x 10, width 200 and fraction 0.25, this returns 10 + 50 = 60.
      return this.bounds2.x + (int)((double)this.bounds2.width * fraction);
   }

   public final void setPosition(double position) {
      this.position = position;
      this.seekTo(this.positionToX(position), false, 0);
   }

   public final void layoutMark(Rect target, int size) {
      if (this.parentView != null && this.siblingView != null) {
         // Subtracting half the mark size from both x ends centres the mark on the parent's inner
         // edges rather than starting it there.
         int half = size >> 1;
         int left = this.parentView.getLeftOffset((BaseWidget)null);
         int x1 = left + this.parentView.style.marginLeft - half;
         int x2 = left + this.parentView.getRemaining() - this.parentView.style.marginRight + this.offset - half;
         // The track starts one mark size above the parent's top margin, leaving room for the
         // triangular head, and ends a fixed margin below the sibling's vertical middle.
         int y1 = this.parentView.getTopOffset((BaseWidget)null) - this.parentView.style.marginTop - size;
         int y2 = this.siblingView.getTopOffset((BaseWidget)null) + this.siblingView.style.offsetTop + this.margin + this.siblingView.paddedBounds.height / 2;
         target.setLocation(x1, y1).setSize(x2 - x1, y2 - y1);
      } else {
         target.clear();
      }
   }

   @Override
   public final void paintContent(Canvas canvas) {
      int[] xs = new int[3];
      int[] ys = new int[3];
      canvas.setThickness(1);
      xs[0] = 0;
      xs[1] = this.markWidth;
      // Shift binds looser than minus, so this is the horizontal centre, half of markWidth; the
      // three points form a downward triangle at the top.
      xs[2] = xs[1] - xs[0] >> 1;
      ys[0] = 0;
      ys[1] = ys[0];
      ys[2] = this.markWidth;
      canvas.drawPolygon(xs, ys);
      ys[0] = this.paddedBounds.height;
      ys[1] = ys[0];
      ys[2] = ys[0] - this.markWidth;
      // Vertical stem from the triangle's tip down to the square drawn at the bottom.
      canvas.drawLine(xs[2], this.markWidth, xs[2], ys[2]);
      canvas.setStyle(this.style.borderColorShadow);
      canvas.drawRect(xs[0] + 1, ys[2] + 1, this.markWidth - 2, this.markWidth - 2);
      canvas.setStyle(this.style.colorNormal);
      canvas.drawRect(xs[0], ys[2], this.markWidth, this.markWidth);
   }

   @Override
   public final int measureWidth(Canvas2 canvas, int x, int y, int width, int height) {
      return 1;
   }

   @Override
   public final int measureHeight(Canvas2 canvas, int x, int y, int width, int height) {
      // Half the canvas width becomes the mark size.
      this.markWidth = canvas.getWidth() / 2;
      return 1;
   }

   @Override
   public final void onBoundsChanged(int x, int y, int width, int height) {
      this.layoutMark(this.bounds2, this.markWidth);
      // The incoming arguments are ignored: the bounds are rebuilt from the freshly computed
      // track, using markWidth as the width.
      super.onBoundsChanged(this.bounds2.x, this.bounds2.y, this.markWidth, this.bounds2.height);
      if (this.position < 0.0D) {
         ViewHelper.paintChildAt(this, (Canvas2)null, this.bounds2.x, this.bounds2.y, this.markWidth, this.bounds2.height, false);
      } else {
         ViewHelper.paintChildAt(this, (Canvas2)null, this.positionToX(this.position), this.bounds2.y, this.markWidth, this.bounds2.height, false);
      }

   }

   @Override
   public final void onEvent(int type, Object source, Object data) {
      Button handle = (Button)source;
      int x;
      // Pointer x in the view's coordinates, minus half the mark width, so the mark centres on the
      // pointer; results outside the track snap to its nearest end.
      if ((x = handle.getLeftOffset((BaseWidget)null) + ((Point2)data).x - this.style.offsetLeft - (this.markWidth >> 1)) < this.bounds2.x) {
         this.seekTo(this.bounds2.x, true, type);
      } else if (x > this.bounds2.getRightInclusive()) {
         this.seekTo(this.bounds2.getRightInclusive(), true, type);
      } else {
         this.seekTo(x, true, type);
      }
   }
}
