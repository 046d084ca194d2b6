/*
 * Steps through a list of points over time. For preview it draws a cross marker for each point
 * into a new image. During playback it picks the point for the current time and writes its
 * position into the caller's parameter array.
 */
package lib;

public class PathPointEffect extends PointSampleEffect {

    /**
     * Mode 1 applies both axes, 2 only x and 3 only y; any other value throws.
     */
    private static void applyPoint(final int[] params, final int width, final int height,
            final ObjectList2 points, final int cursor, final int extraParam) {
        switch (extraParam) {
        case 1:
            applyPoint(params, width, height, points, cursor, 2);
            applyPoint(params, width, height, points, cursor, 3);
            return;
        case 2:
            final Point2 object2;
            // Apply horizontal position
            object2 = (Point2) points.get(cursor);
            // Slot 6 moves by the same amount as slot 4, so their difference stays constant. With
            // slot 4 at 10, slot 6 at 50 and x plus width at 30, slot 6 becomes 70.
            params[6] -= params[4];
            params[4] = object2.x + width;
            params[6] += params[4];
            return;
        case 3:
            final Point2 object;
            // Apply vertical position
            object = (Point2) points.get(cursor);
            // Same scheme for y: slot 7 follows the change in slot 5.
            params[7] -= params[5];
            params[5] = object.y + height;
            params[7] += params[5];
            return;
        default:
            throw new IllegalArgumentException(Integer.
                    toString(extraParam));
        }
    }

    @Override
    public final PictureLoader render(final long pts, PictureLoader current, int frameNumber, int options, final int[] extraOptions) {
        int i;
        if (extraOptions == null) {
            final double step;
            final PictureLoader canvas2 = getHost().session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().getCache();
            // Draw the path points into a new image
            current = PictureLoader.create(canvas2.getRemaining(),
                    canvas2.getFlags(), 256, true);
            final Canvas g;
            g = current.getCanvas();
            g.drawRegion(0, 0, 0, current.getRemaining(), current.getFlags());
            // Spreads the red level across the points. With 4 points the step is 47.75, so index 3
            // gets 64 + 143 = 207 and index 0 gets 64.
            step = 191D / this.points.size();
            i = this.points.size();
            Point2 point;
            // Walks from the last point to the first, so the first point's marker ends up drawn on
            // top; each cross gets a shadow one pixel down and right.
            while (--i >= 0) {
                point = (Point2) this.points.get(i);
                // Shadow
                g.setStyle(-16777216);
                g.drawCross(point.x + 1, point.y + 1, 3);
                // Draw cross
                g.setStyle(ColorUtil.packOpaqueRgb(64 + (int) (i * step), 0x00, 0x00));
                g.drawCross(point.x, point.y, 3);
            }
            g.flush2();
            return current;
        }
        // Absolute position
        final double abs = pts / this.ratio;
        // Absolute position in set
        i = (int) (abs % this.points.size());
        // Apply
        switch (this.orientation) {
        case 2:
            // Alternates direction: when pts / pointCount is odd the index is mirrored, so index 1
            // of 4 becomes 2.
            if (pts / this.pointCount % 2 == 0) {
                applyPoint(extraOptions, this.opacity, this.threshold, this.points, i, this.shape);
            } else {
                // Backwards
                i = this.points.size() - 1 - i;
                applyPoint(extraOptions, this.opacity, this.threshold, this.points, i, this.shape);
            }
            break;
        case 3:
            // Mode 3 plays the list once; past the last point it leaves the array untouched.
            if (abs >= this.points.size()) return current;
            // FALL-THROUGH
        case 1:
            applyPoint(extraOptions, this.opacity, this.threshold, this.points, i, this.shape);
            break;
        default:
            break;
        }
        return current;
    }
}
