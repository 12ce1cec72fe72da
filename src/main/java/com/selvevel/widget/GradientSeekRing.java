package com.selvevel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

/**
 * Extended {@link com.selvevel.widget.SeekRing SeekRing} implementation that
 * draws its track with a sweep gradient.
 */
public class GradientSeekRing extends SeekRing {

    /**
     * Constructs a new GradientSeekRing instance within the given Context and
     * default attributes.
     *
     * @param context
     *      The Context this view should inhabit.
     */
    public GradientSeekRing(Context context) {
        super(context);

        // Field initialisers have run by now, so init sees the default colours.
        init();
    }

    /**
     * Constructs a new GradientSeekRing instance within the given Context and with
     * the given set of attributes.
     *
     * @param context
     *      The Context this view should inhabit.
     * @param attrs
     *      The Attribute set provided when inflating this view.
     */
    public GradientSeekRing(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public GradientSeekRing(Context context, int [] colours, float[] positions) {
        super(context);

        // These are assigned after super and replace the defaults before init builds the shader.
        // Null positions keep the even spread.
        m_colours = colours;
        if (positions != null) m_positions = positions;

        init();
    }

    /**
     * Initialises the gradient from the private globals.
     *
     * @see com.selvevel.widget.GradientSeekRing#m_colours m_colours
     * @see com.selvevel.widget.GradientSeekRing#m_positions m_positions
     */
    private void init() {
        // The sweep is centred at (80dp, 80dp) whatever the view's size. The default colours start
        // and end with red, so there is no seam where the sweep wraps. SweepGradient needs at
        // least two colours and, if positions are given, one per colour.
        SweepGradient shader = new SweepGradient(
                80f * m_1dp, 80f * m_1dp, m_colours, m_positions);

        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setShader(shader);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(m_3dp);
    }

    @Override
    protected void drawTrack(Canvas canvas) {
        canvas.drawArc(m_arcRect, m_trackStartAngle, m_trackSweepAngle, false, m_paint);
    }

    /**
     * Alters the current gradient values and will force a redraw of the
     * Track Rect.
     *
     * @param colours
     *      An array of colours with which to model the gradient.
     * @param positions
     *      An array of positions along the gradient where the colours lie
     *      in the range [0, 1]. if null, the colours will be evenly
     *      distributed along the gradient line.
     */
    public void setGradient(int[] colours, float[] positions) {
        // init builds a new Paint and shader, replacing the old Paint.
        m_colours = colours;
        m_positions = positions;

        init();
        invalidate();
    }

    /**
     * The array of colours that make up the gradient.
     */
    private int[] m_colours = new int[]{Color.RED, Color.MAGENTA, Color.BLUE,
            Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

    /**
     * The positions of the colours within the gradient, used if colours are
     * required at distinct places on the gradient line.
     */
    private float[] m_positions = null;

    /**
     * The Paint instance that will be used to draw the gradient.
     */
    private Paint m_paint;
}
