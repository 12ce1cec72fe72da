/*
 * Maps project handles to painter handles and draws small glyphs on a Canvas: datum symbols,
 * stand-alone symbols and a locality pin. Each public draw method saves the canvas and, except for
 * the pin, sets up the paint and an optional round background through begin. It then draws the
 * glyph and calls end, which restores the canvas and resets the paint to anti-aliased. drawGlyph
 * rotates the canvas by the azimuth about the centre, so every glyph is drawn in one fixed frame.
 * Line icons get arrows; plane icons get a strike line and a mark. Colours come from rock units or
 * hex strings through parseColour, which falls back on a default when a string fails to parse.
 */
package com.selvevel.fieldmove.clino.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;

import java.util.HashMap;

/**
 * Draws the symbol glyphs of data, stand-alone symbols and the locality pin, for SymbolView,
 * StereoNetPlot and the KMZ icons. A painter handle stands for one project.
 */
public final class SymbolPainter {

    /**
     * One map goes from painter to project and the other from project to painter; painterHandle
     * keeps them in step under the class lock.
     */
    private static final HashMap<Long, Long> s_projectOfPainter = new HashMap<>();
    private static final HashMap<Long, Long> s_painterOfProject = new HashMap<>();
    /**
     * Starts at 1 so that 0 stays the no-handle value; StereoNet draws its plot handles from this
     * same counter.
     */
    private static long s_nextHandle = 1;

    private SymbolPainter() {
    }

    static synchronized long nextHandle() {
        // Returns the current value and then advances it.
        return s_nextHandle++;
    }

    /** The painter handle of a project: the same non-zero value for the same project handle. */
    public static synchronized long painterHandle(long projectHandle) {
        // A zero project handle maps to zero and creates no entry.
        if (projectHandle == 0)
            return 0;
        Long handle = s_painterOfProject.get(projectHandle);
        if (handle == null) {
            handle = nextHandle();
            s_painterOfProject.put(projectHandle, handle);
            s_projectOfPainter.put(handle, projectHandle);
        }
        return handle;
    }

    static synchronized long projectHandleOf(long painterHandle) {
        Long handle = s_projectOfPainter.get(painterHandle);
        // An unknown painter handle gives 0, which project turns into null.
        return handle == null ? 0 : handle;
    }

    /** Wrappers for handles that code outside the model package holds without their object. */
    public static Datum datum(long handle) {
        // Each call makes a new anonymous-subclass wrapper; nothing is cached.
        return new Datum(handle) {};
    }

    public static Locality locality(long handle) {
        return new Locality(handle) {};
    }

    /** The current project's wrapper when it is that project (its caches are kept in step). */
    public static Project project(long projectHandle) {
        if (projectHandle == 0)
            return null;
        Project current = ModelManager.INSTANCE.project();
        if (current != null && current.nativeHandle() == projectHandle)
            return current;
        // Any other project gets a new wrapper on each call.
        return new Project(projectHandle) {};
    }

    static int parseColour(String colour, int fallback) {
        if (colour == null)
            return fallback;
        String c = colour.trim();
        // A missing '#' is added, so both the "#RRGGBB" form from RockUnit.getColour and the bare
        // database form parse.
        if (!c.startsWith("#"))
            c = "#" + c;
        try {
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Colour of a rock unit of the project, or the fallback when it is unknown. */
    static int unitColour(Project project, int rockUnitId, int fallback) {
        if (project == null)
            return fallback;
        RockUnit unit = project.rockUnitById(rockUnitId);
        // No project, or no unit with that id, gives the fallback.
        return unit == null ? fallback : parseColour(unit.getColour(), fallback);
    }

    /** Draws a datum's glyph; project may be null, then it is found from the painter handle. */
    public static void drawDatum(Canvas canvas, Paint paint, long painterHandle, Project project, Datum datum,
                                 String backColour, boolean drawBackground, float dp, int w, int h) {
        int side = Math.min(w, h);
        // An empty view or a null datum draws nothing, and the canvas is not saved.
        if (side <= 0 || datum == null)
            return;
        if (project == null)
            project = project(projectHandleOf(painterHandle));
        Datum.DataType type = datum.dataType();
        int colour = unitColour(project, datum.rockUnitId(), Color.BLACK);
        Symbol symbol = project == null ? null : project.symbol(datum.symbolId());
        canvas.save();
        int back = begin(canvas, paint, backColour, drawBackground, dp, w, h);
        // A glyph whose colour exactly matches the background switches to black or white by
        // contrast; this is checked only when a background is drawn.
        if (drawBackground && colour == back)
            colour = contrast(back);
        // Planes are drawn by azimuth and dip, lineations by plunge azimuth and plunge, and images
        // use the azimuth as the camera heading.
        switch (type) {
            case PLANE:
                drawGlyph(canvas, paint, symbol == null ? Symbol.Icon.BEDDING : Symbol.icon(symbol.iconId()),
                        datum.azimuth(), datum.dip(), colour, dp, w, h);
                break;
            case LINEATION:
                drawGlyph(canvas, paint, symbol == null ? Symbol.Icon.LINEATION : Symbol.icon(symbol.iconId()),
                        datum.plungeAzimuth(), datum.plunge(), colour, dp, w, h);
                break;
            case ANNOTATION:
                drawNote(canvas, paint, colour, dp, w, h);
                break;
            case IMAGE:
                drawCamera(canvas, paint, colour, datum.azimuth(), dp, w, h);
                break;
            default:
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(0.5f * side);
                // Any other type shows a grey "?" half the side high, with its baseline 0.18 side
                // below the centre so the text sits roughly centred.
                canvas.drawText("?", w / 2f, h / 2f + 0.18f * side, paint);
                break;
        }
        // end restores the save made above; begin does not save the canvas.
        end(canvas, paint);
    }

    /** Draws a stand-alone symbol glyph. */
    public static void drawSymbol(Canvas canvas, Paint paint, int iconIndex, float azimuth, float inclination,
                                  String colour, String backColour, boolean drawBackground, float dp, int w, int h) {
        if (Math.min(w, h) <= 0)
            return;
        int c = parseColour(colour, Color.BLACK);
        canvas.save();
        int back = begin(canvas, paint, backColour, drawBackground, dp, w, h);
        // This applies the same contrast swap as drawDatum.
        if (drawBackground && c == back)
            c = contrast(back);
        drawGlyph(canvas, paint, Symbol.icon(iconIndex), azimuth, inclination, c, dp, w, h);
        end(canvas, paint);
    }

    /** Draws the locality pin, its tip at the bottom centre. */
    public static void drawLocality(Canvas canvas, Paint paint, Locality locality, String backColour,
                                    boolean drawBackground, float dp, int w, int h) {
        float side = Math.min(w, h);
        if (side <= 0 || locality == null)
            return;
        canvas.save();
        float cx = w / 2f;
        // The pin fits a square of the shorter side centred in the view, and top is that square's
        // top edge.
        float top = h / 2f - side / 2f;
        float r = 0.30f * side;
        float cy = top + 0.38f * side;
        float tipY = top + side - dp;
        // d is the distance from the tip to the circle centre, kept above r so that acos(r / d) is
        // defined even in a very flat view.
        float d = Math.max(tipY - cy, r + 0.01f);
        // beta is the angle at the centre between straight down and each tangent point seen from
        // the tip. Example: side 100 and dp 1 give r 30 and d 99 - 38 = 61, so beta = acos(30/61),
        // about 60.5 degrees.
        float beta = (float) Math.acos(r / d);
        float betaDeg = (float) Math.toDegrees(beta);
        Path pin = new Path();
        pin.moveTo(cx, tipY);
        // In that example the left tangent point is about (cx - 26.1, cy + 14.8).
        pin.lineTo(cx - r * (float) Math.sin(beta), cy + r * (float) Math.cos(beta));
        // Android measures angles clockwise from +x, so 90 + beta is the left tangent point.
        // Sweeping 360 - 2·beta over the top ends at the right tangent point, and close runs back
        // to the tip.
        pin.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), 90 + betaDeg, 360 - 2 * betaDeg);
        pin.close();
        paint.reset();
        paint.setAntiAlias(true);
        if (drawBackground) {
            paint.setStyle(Paint.Style.STROKE);
            // A 5 dp stroke under the fill leaves a 2.5 dp halo outside the outline.
            paint.setStrokeWidth(5 * dp);
            paint.setColor(parseColour(backColour, Color.WHITE));
            canvas.drawPath(pin, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // Fills with the locality colour, or red when it does not parse, then adds a dark outline
        // and a white dot at the circle centre.
        paint.setColor(parseColour(locality.colour(), Color.RED));
        canvas.drawPath(pin, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xFF202020);
        canvas.drawPath(pin, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, 0.08f * side, paint);
        end(canvas, paint);
    }

    // Background and paint set-up; returns the background colour.
    private static int begin(Canvas canvas, Paint paint, String backColour, boolean drawBackground, float dp, int w, int h) {
        // Resets the paint so no style, effect or colour carries over from earlier drawing.
        paint.reset();
        paint.setAntiAlias(true);
        // The background colour is parsed even when no background is drawn, but callers compare
        // against it only when one is drawn.
        int back = parseColour(backColour, Color.WHITE);
        if (drawBackground) {
            float side = Math.min(w, h);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(back);
            // The circle is inset by one pixel from half the shorter side.
            canvas.drawCircle(w / 2f, h / 2f, side / 2f - 1, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(w / 2f, h / 2f, side / 2f - 1, paint);
        }
        return back;
    }

    private static void end(Canvas canvas, Paint paint) {
        canvas.restore();
        paint.reset();
        paint.setAntiAlias(true);
    }

    private static int contrast(int back) {
        // Computes brightness from 0 to 1 with weights 0.299, 0.587 and 0.114. Example: yellow
        // (255, 255, 0) gives about 0.89, so black is used; pure blue gives 0.11, so white is
        // used.
        double lum = (0.299 * Color.red(back) + 0.587 * Color.green(back) + 0.114 * Color.blue(back)) / 255.0;
        return lum < 0.5 ? Color.WHITE : Color.BLACK;
    }

    private static void stroke(Paint paint, int colour, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(colour);
        // Clears any dash so an earlier effect does not carry into the next stroke.
        paint.setPathEffect(null);
    }

    // A line from (x1, y1) to (x2, y2) with a head of the given size at (x2, y2); half draws one side.
    private static void arrow(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float size,
                              boolean filled, boolean half) {
        canvas.drawLine(x1, y1, x2, y2, paint);
        head(canvas, paint, x1, y1, x2, y2, size, filled, half);
    }

    private static void head(Canvas canvas, Paint paint, float x1, float y1, float x2, float y2, float size,
                             boolean filled, boolean half) {
        float len = (float) Math.hypot(x2 - x1, y2 - y1);
        // A zero-length shaft has no direction, so no head is drawn.
        if (len <= 0)
            return;
        float ux = (x2 - x1) / len, uy = (y2 - y1) / len;
        // (ux, uy) is the unit shaft direction, (bx, by) is the head base set size back from the
        // tip, and (px, py) is half the head width across. Example: (0, 0) to (0, -10) with size 4
        // gives base (0, -6) and corners (2, -6) and (-2, -6).
        float bx = x2 - ux * size, by = y2 - uy * size;
        float px = -uy * size * 0.5f, py = ux * size * 0.5f;
        Path p = new Path();
        p.moveTo(x2, y2);
        p.lineTo(bx + px, by + py);
        // A half head stops at the base centre, which leaves a single barb on one side.
        if (half) {
            p.lineTo(bx, by);
        } else {
            p.lineTo(bx - px, by - py);
        }
        p.close();
        // The caller's paint style is put back after the head is drawn.
        Paint.Style style = paint.getStyle();
        paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(p, paint);
        paint.setStyle(style);
    }

    /**
     * The base lies on the y = 0 strike line and the apex is at apexY; the paint is left in STROKE
     * style afterwards.
     */
    private static void triangle(Canvas canvas, Paint paint, float x, float halfBase, float apexY) {
        Path p = new Path();
        p.moveTo(x - halfBase, 0);
        p.lineTo(x + halfBase, 0);
        p.lineTo(x, apexY);
        p.close();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(p, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Draws an orientation glyph rotated by azimuth (clockwise from north) about the centre. */
    static void drawGlyph(Canvas canvas, Paint paint, Symbol.Icon icon, float azimuth, float inclination,
                          int colour, float dp, int w, int h) {
        float side = Math.min(w, h);
        // r1 is the half-length of the main line and r2 is the length of the marks.
        float r1 = 0.42f * side;
        float r2 = 0.20f * side;
        float width = Math.max(1f, 1.5f * dp);
        canvas.save();
        canvas.translate(w / 2f, h / 2f);
        // After these two calls the origin is the view centre and -y points along the azimuth,
        // since Canvas.rotate turns clockwise in degrees.
        canvas.rotate(azimuth);
        stroke(paint, colour, width);
        if (icon.type == Symbol.SymbolType.LINE) {
            // Below 0.5 degrees a line counts as level: its shaft spans both sides and gets a head
            // at each end. Otherwise the tail stops 0.6·r1 behind the centre.
            boolean flat = inclination < 0.5f;
            float hs = 0.5f * r2;
            canvas.drawLine(0, flat ? r1 : 0.6f * r1, 0, -r1, paint);
            // Only the mineral lineation gets an open head.
            boolean filled = icon != Symbol.Icon.MINERAL;
            head(canvas, paint, 0, 0, 0, -r1, hs, filled, false);
            if (flat)
                head(canvas, paint, 0, 0, 0, r1, hs, filled, false);
            switch (icon) {
                case MINERAL:
                    canvas.drawLine(-0.3f * r2, -0.2f * r1, 0.3f * r2, -0.2f * r1, paint);
                    break;
                case FOLD_AXIS_Z:
                case FOLD_AXIS_S:
                case FOLD_AXIS_M:
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(0.35f * side);
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(icon == Symbol.Icon.FOLD_AXIS_Z ? "Z" : icon == Symbol.Icon.FOLD_AXIS_S ? "S" : "M",
                            0.12f * side, 0.12f * side, paint);
                    break;
                case FOLD_AXIS_ANTICLINE:
                    // Anticline arrows point outward across the axis; syncline arrows point
                    // inward.
                    arrow(canvas, paint, -0.1f * r1, 0, -0.5f * r1, 0, hs, true, false);
                    arrow(canvas, paint, 0.1f * r1, 0, 0.5f * r1, 0, hs, true, false);
                    break;
                case FOLD_AXIS_SYNCLINE:
                    arrow(canvas, paint, -0.6f * r1, 0, -0.1f * r1, 0, hs, true, false);
                    arrow(canvas, paint, 0.6f * r1, 0, 0.1f * r1, 0, hs, true, false);
                    break;
                default:
                    break;
            }
        } else {
            // Plane icons draw a strike line along x, across the azimuth, with their marks on the
            // -y side toward it.
            boolean fault = icon == Symbol.Icon.NORMAL_FAULT || icon == Symbol.Icon.REVERSE_FAULT
                    || icon == Symbol.Icon.STRIKE_SLIP_DEXTRAL_FAULT || icon == Symbol.Icon.STRIKE_SLIP_SINISTRAL_FAULT;
            if (fault)
                paint.setStrokeWidth(2 * width);
            // Synform and antiform get a dashed strike line, 3 widths on and 2 off.
            if (icon == Symbol.Icon.SYNFORM || icon == Symbol.Icon.ANTIFORM)
                paint.setPathEffect(new DashPathEffect(new float[]{3 * width, 2 * width}, 0));
            // Level bedding has no strike line; the crossed circle drawn below marks it instead.
            if (!(icon == Symbol.Icon.BEDDING && inclination < 0.5f))
                canvas.drawLine(-r1, 0, r1, 0, paint);
            // The dash and the doubled width apply only to the strike line.
            paint.setPathEffect(null);
            paint.setStrokeWidth(width);
            float hs = 0.4f * r2;
            switch (icon) {
                case OVERTURNED_BEDDING: {
                    float q = 0.25f * r2;
                    canvas.drawLine(0, 0, 0, -r2, paint);
                    canvas.drawArc(new RectF(0, -r2 - q, 2 * q, -r2 + q), 180, 180, false, paint);
                    break;
                }
                case FOLIATION:
                    triangle(canvas, paint, 0, 0.25f * r2, -r2);
                    break;
                case SECOND_FOLIATION:
                    triangle(canvas, paint, -0.4f * r1, 0.25f * r2, -r2);
                    triangle(canvas, paint, 0.4f * r1, 0.25f * r2, -r2);
                    break;
                case JOINT:
                    canvas.drawRect(-0.25f * r2, -r2, 0.25f * r2, 0, paint);
                    break;
                case NORMAL_FAULT:
                    canvas.drawLine(0, 0, 0, -0.6f * r2, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(0, -0.8f * r2, 0.2f * r2, paint);
                    break;
                case REVERSE_FAULT:
                    // Draws three teeth, at -0.5·r1, 0 and 0.5·r1.
                    for (int i = -1; i <= 1; ++i)
                        triangle(canvas, paint, i * 0.5f * r1, 0.15f * r2, -0.5f * r2);
                    break;
                case STRIKE_SLIP_DEXTRAL_FAULT:
                case STRIKE_SLIP_SINISTRAL_FAULT: {
                    // s flips both arrows: with s equal to 1 the upper arrow points to +x and the
                    // lower one to -x, and each has a half head.
                    float s = icon == Symbol.Icon.STRIKE_SLIP_DEXTRAL_FAULT ? 1 : -1;
                    float y = 0.4f * r2;
                    arrow(canvas, paint, -s * 0.6f * r1, -y, s * 0.6f * r1, -y, hs, false, true);
                    arrow(canvas, paint, s * 0.6f * r1, y, -s * 0.6f * r1, y, hs, false, true);
                    break;
                }
                case SYNCLINE:
                case SYNFORM:
                    // Syncline and synform arrows point in toward the strike line; anticline and
                    // antiform arrows point outward.
                    arrow(canvas, paint, 0, -r2 - hs, 0, -0.1f * r2, hs, true, false);
                    arrow(canvas, paint, 0, r2 + hs, 0, 0.1f * r2, hs, true, false);
                    break;
                case ANTICLINE:
                case ANTIFORM:
                    arrow(canvas, paint, 0, -0.1f * r2, 0, -r2 - hs, hs, true, false);
                    arrow(canvas, paint, 0, 0.1f * r2, 0, r2 + hs, hs, true, false);
                    break;
                case BEDDING:
                default:
                    // Below 0.5 degrees this draws a crossed circle, above 89.5 a tick on both
                    // sides, and otherwise a single tick toward the azimuth.
                    if (inclination < 0.5f) {
                        canvas.drawCircle(0, 0, r2, paint);
                        canvas.drawLine(-r2, 0, r2, 0, paint);
                        canvas.drawLine(0, -r2, 0, r2, paint);
                    } else if (inclination > 89.5f) {
                        canvas.drawLine(0, r2, 0, -r2, paint);
                    } else {
                        canvas.drawLine(0, 0, 0, -r2, paint);
                    }
                    break;
            }
        }
        // Undoes the translate and rotate; the caller's end undoes its own save.
        canvas.restore();
    }

    private static void drawNote(Canvas canvas, Paint paint, int colour, float dp, int w, int h) {
        float side = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f;
        // Draws a page 0.6 side wide and 0.7 side high around the centre, with its top-right
        // corner cut off by fold.
        float l = cx - 0.3f * side, r = cx + 0.3f * side, t = cy - 0.35f * side, b = cy + 0.35f * side;
        float fold = 0.15f * side;
        stroke(paint, colour, Math.max(1f, 1.5f * dp));
        Path p = new Path();
        p.moveTo(l, t);
        p.lineTo(r - fold, t);
        p.lineTo(r, t + fold);
        p.lineTo(r, b);
        p.lineTo(l, b);
        p.close();
        // The page is filled white before the outline so the note reads on any background.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(p, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colour);
        canvas.drawPath(p, paint);
        canvas.drawLine(r - fold, t, r - fold, t + fold, paint);
        canvas.drawLine(r - fold, t + fold, r, t + fold, paint);
        for (int i = 1; i <= 3; ++i) {
            // Draws three text lines below the fold, 0.12 side apart.
            float y = t + fold + i * 0.12f * side;
            canvas.drawLine(l + 0.08f * side, y, r - 0.08f * side, y, paint);
        }
    }

    private static void drawCamera(Canvas canvas, Paint paint, int colour, float heading, float dp, int w, int h) {
        float side = Math.min(w, h);
        float cx = w / 2f, cy = h / 2f;
        stroke(paint, colour, Math.max(1f, 1.5f * dp));
        // The camera body is 0.7 by 0.5 side, with a lens circle at the centre.
        RectF body = new RectF(cx - 0.35f * side, cy - 0.25f * side, cx + 0.35f * side, cy + 0.25f * side);
        canvas.drawRoundRect(body, 0.06f * side, 0.06f * side, paint);
        canvas.drawCircle(cx, cy, 0.15f * side, paint);
        // Only headings from 0 to 360 add the wedge, which points along the heading from 0.3 to
        // 0.48 side out from the centre.
        if (heading >= 0 && heading <= 360) {
            canvas.save();
            canvas.translate(cx, cy);
            canvas.rotate(heading);
            Path wedge = new Path();
            float rim = 0.48f * side;
            wedge.moveTo(0, -0.3f * side);
            wedge.lineTo(-0.08f * side, -rim);
            wedge.lineTo(0.08f * side, -rim);
            wedge.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(wedge, paint);
            canvas.restore();
        }
    }
}
