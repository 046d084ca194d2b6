/*
 * Stands in for javax.media.jai.PerspectiveTransform of Java Advanced Imaging (JAI), which no Maven registry
 * serves: only the members V2Mixer calls (quad-to-quad mapping, inverse, mapping a point).
 */
package javax.media.jai;

import java.awt.geom.NoninvertibleTransformException;

/** A 3x3 projective transform: x' = (m00 x + m01 y + m02) / (m20 x + m21 y + m22), y' likewise with row 1. */
public final class PerspectiveTransform implements Cloneable {

    final double[] m;

    private PerspectiveTransform(double[] m) {
        this.m = m;
    }

    /** @return the transform that maps the unit square (0,0),(1,0),(1,1),(0,1) onto the quadrilateral */
    private static PerspectiveTransform getSquareToQuad(double x0, double y0, double x1, double y1,
            double x2, double y2, double x3, double y3) {
        double dx3 = x0 - x1 + x2 - x3, dy3 = y0 - y1 + y2 - y3;
        if (dx3 == 0.0 && dy3 == 0.0) {
            return new PerspectiveTransform(new double[] {
                x1 - x0, x2 - x1, x0,
                y1 - y0, y2 - y1, y0,
                0.0, 0.0, 1.0 });
        }
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double det = dx1 * dy2 - dx2 * dy1;
        double a13 = (dx3 * dy2 - dx2 * dy3) / det;
        double a23 = (dx1 * dy3 - dx3 * dy1) / det;
        return new PerspectiveTransform(new double[] {
            x1 - x0 + a13 * x1, x3 - x0 + a23 * x3, x0,
            y1 - y0 + a13 * y1, y3 - y0 + a23 * y3, y0,
            a13, a23, 1.0 });
    }

    /** @return the transform that maps the quadrilateral (x0,y0)..(x3,y3) onto (x0p,y0p)..(x3p,y3p) */
    public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1,
            double x2, double y2, double x3, double y3,
            double x0p, double y0p, double x1p, double y1p,
            double x2p, double y2p, double x3p, double y3p) {
        PerspectiveTransform toSource = getSquareToQuad(x0, y0, x1, y1, x2, y2, x3, y3);
        PerspectiveTransform toDest = getSquareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
        try {
            return new PerspectiveTransform(multiply(toDest.m, toSource.createInverse().m));
        } catch (NoninvertibleTransformException | CloneNotSupportedException e) {
            return null;
        }
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    /** @return the inverse transform */
    public PerspectiveTransform createInverse() throws NoninvertibleTransformException, CloneNotSupportedException {
        double[] a = m;
        double c00 = a[4] * a[8] - a[5] * a[7], c01 = a[2] * a[7] - a[1] * a[8], c02 = a[1] * a[5] - a[2] * a[4];
        double c10 = a[5] * a[6] - a[3] * a[8], c11 = a[0] * a[8] - a[2] * a[6], c12 = a[2] * a[3] - a[0] * a[5];
        double c20 = a[3] * a[7] - a[4] * a[6], c21 = a[1] * a[6] - a[0] * a[7], c22 = a[0] * a[4] - a[1] * a[3];
        double det = a[0] * c00 + a[1] * c10 + a[2] * c20;
        if (det == 0.0 || Double.isNaN(det)) {
            throw new NoninvertibleTransformException("det = " + det);
        }
        return new PerspectiveTransform(new double[] { c00 / det, c01 / det, c02 / det,
            c10 / det, c11 / det, c12 / det, c20 / det, c21 / det, c22 / det });
    }

    /** Maps the point (x, y) into out[0], out[1]. */
    void transform(double x, double y, double[] out) {
        // Unlike JAI's transform(Point2D, Point2D), which works on point objects, this takes plain
        // coordinates and writes into the caller's array.
        double w = m[6] * x + m[7] * y + m[8];
        out[0] = (m[0] * x + m[1] * y + m[2]) / w;
        out[1] = (m[3] * x + m[4] * y + m[5]) / w;
    }

    @Override
    public Object clone() {
        return new PerspectiveTransform(m.clone());
    }
}
