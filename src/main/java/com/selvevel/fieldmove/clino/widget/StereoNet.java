/*
 * Keeps one stereonet plot per project handle in static maps, and draws the selected planes and
 * lineations of that project as a lower-hemisphere net on a Canvas. plotHandle finds or creates
 * the plot for a project, and forHandle looks a plot up by its handle. setSelection has to run
 * before draw or meanPlane see any data. Field readings become (north, east, down) unit vectors
 * through line and pole. mean averages those vectors as axes, and project maps each vector to a
 * canvas point using the equal-area or equal-angle radius.
 */
package com.selvevel.fieldmove.clino.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Per-project stereonet plot: draw flags, the selected data (datum handles), the mean plane and
 * the lower-hemisphere equal-area or equal-angle drawing.
 */
public final class StereoNet {

    /**
     * The first map goes from plot handle to plot and the second from project handle to plot
     * handle; both are touched only inside synchronized static methods, so they share the class
     * lock.
     */
    private static final HashMap<Long, StereoNet> s_plots = new HashMap<>();
    private static final HashMap<Long, Long> s_plotOfProject = new HashMap<>();
    private static final int MEAN_COLOUR = 0xFFD00000;

    private final long m_projectHandle;
    /**
     * Draw flags, read once per frame by draw; equalArea chooses the equal-area radius formula in
     * project, otherwise equal-angle is used.
     */
    boolean drawPlanes = true;
    boolean drawPoles = false;
    boolean drawMeanValues = false;
    boolean equalArea = true;
    /**
     * Holds non-zero, distinct handles of planes and lineations, in the order they were first
     * given; it stays empty until setSelection runs.
     */
    private long[] m_selection = new long[0];

    private StereoNet(long projectHandle) {
        m_projectHandle = projectHandle;
    }

    /** The plot handle of a project: the same non-zero value for the same project handle. */
    public static synchronized long plotHandle(long projectHandle) {
        // A zero project handle maps to zero and creates no entry.
        if (projectHandle == 0)
            return 0;
        Long handle = s_plotOfProject.get(projectHandle);
        if (handle == null) {
            // The handle comes from the painter counter, so a plot handle never equals a painter
            // handle.
            handle = SymbolPainter.nextHandle();
            s_plotOfProject.put(projectHandle, handle);
            s_plots.put(handle, new StereoNet(projectHandle));
        }
        return handle;
    }

    /** The plot of a handle; a stand-in with the defaults, never stored, for unknown handles. */
    static synchronized StereoNet forHandle(long plotHandle) {
        StereoNet plot = s_plots.get(plotHandle);
        // The returned plot has project handle 0, so draw gets a null project and colours every
        // datum with the grey fallback.
        return plot == null ? new StereoNet(0) : plot;
    }

    synchronized void setSelection(long[] handles) {
        // The LinkedHashSet drops repeats but keeps first-seen order. Example: {5, 0, 5, 7}, with
        // 7 an annotation, gives {5}.
        LinkedHashSet<Long> set = new LinkedHashSet<>();
        if (handles != null)
            for (long h : handles) {
                if (h == 0 || set.contains(h))
                    continue;
                Datum.DataType type = SymbolPainter.datum(h).dataType();
                if (type == Datum.DataType.PLANE || type == Datum.DataType.LINEATION)
                    set.add(h);
            }
        long[] selection = new long[set.size()];
        int i = 0;
        for (Long h : set)
            selection[i++] = h;
        // The array is built in full and then swapped in, so a reader never sees a half-filled
        // selection.
        m_selection = selection;
    }

    private synchronized ArrayList<Datum> selected(Datum.DataType type) {
        ArrayList<Datum> list = new ArrayList<>();
        for (long h : m_selection) {
            Datum d = SymbolPainter.datum(h);
            if (d.dataType() == type)
                list.add(d);
        }
        return list;
    }

    /** Downward unit vector (north, east, down) of a line with trend and plunge in degrees. */
    static double[] line(double trend, double plunge) {
        // Example: trend 90, plunge 0 gives (0, 1, 0), due east and level; plunge 90 gives (0, 0,
        // 1), straight down.
        double t = Math.toRadians(trend), p = Math.toRadians(plunge);
        return new double[]{Math.cos(p) * Math.cos(t), Math.cos(p) * Math.sin(t), Math.sin(p)};
    }

    /** Downward pole of a plane with dip and dip direction. */
    static double[] pole(double dip, double dipDirection) {
        double d = Math.toRadians(dip), a = Math.toRadians(dipDirection);
        // The pole has trend dip direction + 180 and plunge 90 - dip. Example: dip 0 gives (0, 0,
        // 1); dip 90 toward 90 gives (0, -1, 0), level and pointing west.
        return new double[]{-Math.sin(d) * Math.cos(a), -Math.sin(d) * Math.sin(a), Math.cos(d)};
    }

    /** Axial vector mean as {trend, plunge, horizontal length}, or null when there is none. */
    static double[] mean(ArrayList<double[]> vectors) {
        double[] sum = new double[3];
        for (double[] v : vectors) {
            // Lines are axes, so v and -v count as the same, and each vector is flipped to agree
            // with the running sum. The first vector meets a zero sum and is kept as is. Example:
            // (0, 0, 1) and (0, 0, -1) add to (0, 0, 2), not zero.
            double s = v[0] * sum[0] + v[1] * sum[1] + v[2] * sum[2] < 0 ? -1 : 1;
            for (int k = 0; k < 3; ++k)
                sum[k] += s * v[k];
        }
        double len = Math.sqrt(sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]);
        // For unit inputs, each flipped vector can only lengthen the sum, so this case is reached
        // for an empty list.
        if (len < 1e-9)
            return null;
        // The result is turned into the lower hemisphere so the plunge is never negative.
        double s = sum[2] < 0 ? -1 : 1;
        double n = s * sum[0] / len, e = s * sum[1] / len, d = s * sum[2] / len;
        // Math.min keeps rounding errors above 1 out of asin.
        double plunge = Math.toDegrees(Math.asin(Math.min(1, d)));
        double horizontal = Math.hypot(n, e);
        // atan2 gives -180 to 180, and the shift puts the value in 0 to 360; for example north 0,
        // east -1 gives -90, then 270. A vertical mean has no trend and gets 0.
        double trend = horizontal < 1e-9 ? 0 : (Math.toDegrees(Math.atan2(e, n)) + 360) % 360;
        // The horizontal length lets callers tell when the mean is vertical.
        return new double[]{trend, plunge, horizontal};
    }

    /** Mean plane of the selected planes as {dip, dip azimuth}; {0, 0} when there is none. */
    float[] meanPlane() {
        ArrayList<double[]> poles = new ArrayList<>();
        for (Datum d : selected(Datum.DataType.PLANE))
            poles.add(pole(d.dip(), d.azimuth()));
        double[] m = mean(poles);
        if (m == null)
            return new float[]{0, 0};
        // A plane dips away from its pole: dip azimuth is pole trend + 180 and dip is 90 - pole
        // plunge. Example: a mean pole with trend 270 and plunge 60 gives dip 30 toward 90. A
        // vertical pole means a level plane, with azimuth 0.
        double azimuth = m[2] < 1e-9 ? 0 : (m[0] + 180) % 360;
        return new float[]{(float) (90 - m[1]), (float) azimuth};
    }

    private static PointF project(double[] v, boolean equalArea, float cx, float cy, float radius) {
        double n = v[0], e = v[1], d = v[2];
        // Upper-hemisphere vectors are reversed onto the lower hemisphere, since a line and its
        // opposite plot at the same point.
        if (d < 0) {
            n = -n;
            e = -e;
            d = -d;
        }
        double plunge = Math.asin(Math.min(1, d));
        double trend = Math.atan2(e, n);
        // Equal-area uses r = R·√2·sin(45° - p/2) and equal-angle uses r = R·tan(45° - p/2). Both
        // give R at plunge 0 and 0 at plunge 90; at plunge 30 they give about 0.71R and 0.58R.
        double r = equalArea ? radius * Math.sqrt(2) * Math.sin(Math.PI / 4 - plunge / 2)
                : radius * Math.tan(Math.PI / 4 - plunge / 2);
        // Screen y grows downward, so north is up and trend runs clockwise; trend 90 lands at (cx
        // + r, cy).
        return new PointF((float) (cx + r * Math.sin(trend)), (float) (cy - r * Math.cos(trend)));
    }

    private static Path greatCircle(double dip, double dipDirection, boolean equalArea, float cx, float cy, float radius) {
        // The strike is level and lies 90 degrees anticlockwise of the dip direction.
        double s = Math.toRadians(dipDirection - 90);
        double[] strike = {Math.cos(s), Math.sin(s), 0};
        double[] dipVector = line(dipDirection, dip);
        Path path = new Path();
        // Draws 91 points, from one strike end through the dip vector at 90 degrees to the other
        // strike end. Each point is a unit vector in the plane whose down part is at least zero
        // for dips from 0 to 90.
        for (int deg = 0; deg <= 180; deg += 2) {
            double t = Math.toRadians(deg);
            double[] v = new double[3];
            for (int k = 0; k < 3; ++k)
                v[k] = Math.cos(t) * strike[k] + Math.sin(t) * dipVector[k];
            PointF p = project(v, equalArea, cx, cy, radius);
            if (deg == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        return path;
    }

    /**
     * Draws an upward triangle centred on p, 2·size wide and 2·size tall.
     */
    private static void triangle(Canvas canvas, Paint paint, PointF p, float size) {
        Path path = new Path();
        path.moveTo(p.x, p.y - size);
        path.lineTo(p.x - size, p.y + size);
        path.lineTo(p.x + size, p.y + size);
        path.close();
        canvas.drawPath(path, paint);
    }

    void draw(Canvas canvas, Paint paint, float dp, int w, int h) {
        if (w <= 0 || h <= 0)
            return;
        float side = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f;
        // Leaves 16 dp for the ticks and the N label, and never goes below 1 px. Example: w 400, h
        // 300, dp 2 gives radius 150 - 32 = 118.
        float radius = Math.max(1f, side / 2f - 16 * dp);
        // The flags are copied once so one frame uses a single set of values.
        boolean area = equalArea, planes = drawPlanes, poles = drawPoles, means = drawMeanValues;
        Project project = SymbolPainter.project(m_projectHandle);
        // This save is matched by the restore at the end, where the paint is also reset, so the
        // caller gets its paint back reset.
        canvas.save();
        paint.reset();
        paint.setAntiAlias(true);
        // the net
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * dp);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawLine(cx - 4 * dp, cy, cx + 4 * dp, cy, paint);
        canvas.drawLine(cx, cy - 4 * dp, cx, cy + 4 * dp, paint);
        // Draws 36 ticks outward from the rim, 6 dp long at the four cardinal points and 3 dp
        // elsewhere.
        for (int deg = 0; deg < 360; deg += 10) {
            double a = Math.toRadians(deg);
            float len = deg % 90 == 0 ? 6 * dp : 3 * dp;
            float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
            canvas.drawLine(cx + radius * sin, cy - radius * cos, cx + (radius + len) * sin, cy - (radius + len) * cos, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(12 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("N", cx, cy - radius - 8 * dp, paint);

        ArrayList<Datum> planeData = selected(Datum.DataType.PLANE);
        ArrayList<Datum> lineData = selected(Datum.DataType.LINEATION);
        for (Datum d : planeData) {
            // Uses the colour of the datum's rock unit, or dark grey when the unit or the project
            // is unknown.
            int colour = SymbolPainter.unitColour(project, d.rockUnitId(), 0xFF404040);
            if (planes) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp);
                paint.setColor(colour);
                canvas.drawPath(greatCircle(d.dip(), d.azimuth(), area, cx, cy, radius), paint);
            }
            if (poles) {
                PointF p = project(pole(d.dip(), d.azimuth()), area, cx, cy, radius);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colour);
                canvas.drawCircle(p.x, p.y, 2.5f * dp, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.5f * dp);
                paint.setColor(Color.BLACK);
                canvas.drawCircle(p.x, p.y, 2.5f * dp, paint);
            }
        }
        ArrayList<double[]> lines = new ArrayList<>();
        paint.setStyle(Paint.Style.FILL);
        for (Datum d : lineData) {
            double[] v = line(d.plungeAzimuth(), d.plunge());
            // Lineation vectors are also kept for the mean lineation drawn below.
            lines.add(v);
            paint.setColor(SymbolPainter.unitColour(project, d.rockUnitId(), 0xFF404040));
            triangle(canvas, paint, project(v, area, cx, cy, radius), 3 * dp);
        }
        if (means) {
            paint.setColor(MEAN_COLOUR);
            // The mean plane is drawn only when planes are selected, since meanPlane would
            // otherwise return {0, 0}, a level plane.
            if (!planeData.isEmpty()) {
                float[] m = meanPlane();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * dp);
                canvas.drawPath(greatCircle(m[0], m[1], area, cx, cy, radius), paint);
                // The mean pole is drawn as a filled 6 dp square.
                PointF p = project(pole(m[0], m[1]), area, cx, cy, radius);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(p.x - 3 * dp, p.y - 3 * dp, p.x + 3 * dp, p.y + 3 * dp, paint);
            }
            // The mean lineation is an outlined 4 dp triangle; mean returns null when no
            // lineations are selected.
            double[] m = mean(lines);
            if (m != null) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp);
                triangle(canvas, paint, project(line(m[0], m[1]), area, cx, cy, radius), 4 * dp);
            }
        }
        canvas.restore();
        paint.reset();
        paint.setAntiAlias(true);
    }
}
