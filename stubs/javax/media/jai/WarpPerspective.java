/*
 * Stands in for javax.media.jai.WarpPerspective of Java Advanced Imaging (JAI), which no Maven registry serves:
 * a warp given by a perspective transform that maps destination pixels into the source.
 */
package javax.media.jai;

public final class WarpPerspective {

    final PerspectiveTransform transform;

    /** @param transform maps destination positions to source positions */
    public WarpPerspective(PerspectiveTransform transform) {
        this.transform = transform;
    }

    /** Maps the destination position (x, y) to its source position in out[0], out[1]. */
    void mapDestPoint(double x, double y, double[] out) {
        // JAI's mapDestPoint takes and returns a Point2D instead.
        transform.transform(x, y, out);
    }
}
