package com.selvevel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * An extended Button for a column header icon view that will also display a
 * translucent rounded hint shape while pressed.
 */
public class PrimaryRockUnitView extends Button {
    /**
     * Constructs a new {@link com.selvevel.widget.PrimaryRockUnitView
     * PrimaryRockUnitView} instance and initialises the View within the
     * provided Context.
     *
     * @param context
     *      The {@link Context Context} that this View should assume.
     */
    public PrimaryRockUnitView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Constructs a new {@link com.selvevel.widget.PrimaryRockUnitView
     * PrimaryRockUnitView} instance and initialises the View within the
     * provided Context using the provided AttributeSet.
     *
     * @param context
     *      The {@link Context Context} that this View should assume.
     * @param attrs
     *      The {@link android.util.AttributeSet AttributeSet} that this
     *      View will use to initialise itself.
     */
    public PrimaryRockUnitView(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context, attrs);
        init(context);
    }

    /**
     * Constructs a new {@link com.selvevel.widget.PrimaryRockUnitView
     * PrimaryRockUnitView} instance and initialises the View within the
     * provided Context using the provided AttributeSet.
     *
     * @param context
     *      The {@link Context Context} that this View should assume.
     * @param attrs
     *      The {@link android.util.AttributeSet AttributeSet} that this
     *      View will use to initialise itself.
     * @param defStyle
     *      The default style to apply if the {@link android.util.AttributeSet AttributeSet}
     *      does not explicitly apply a style.
     */
    public PrimaryRockUnitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parseAttributes(context, attrs);
        init(context);
    }

    /**
     * Parse the AttributeSet to any custom attributes that will be used for
     * setup of the View.
     *
     * @param context
     *      The {@link Context Context} that this View should assume.
     * @param attrs
     *      The {@link android.util.AttributeSet AttributeSet} that this
     *      View will use to initialise itself.
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PrimaryRockUnitView, 0, 0);

        try {
            // Float.MAX_VALUE marks the padding as unset; getDimension already returns pixels.
            m_colour = ta.getColor(R.styleable.PrimaryRockUnitView_unitColour, Color.GREEN);
            m_columnPaddingDp = ta.getDimension(R.styleable.PrimaryRockUnitView_columnPadding, Float.MAX_VALUE);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Perform the initialisation for the Button.
     *
     * @param context
     *      The {@link Context Context} that this View should assume.
     */
    private void init(Context context) {
        m_context = context;
        m_resources = getResources();

        DisplayMetrics dm = m_resources.getDisplayMetrics();
        // The "Dp" fields hold pixels. At density 2, m_radius 4 gives 8, 16 and 32 for the radius
        // fields.
        m_8dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
        m_radiusDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m_radius, dm);
        m_2radiusDp = 2 * m_radiusDp;
        m_4radiusDp = 4 * m_radiusDp;

        // With no XML value, the 36dp default is used only for drawing and the padding is left
        // alone. With an XML value, the right padding becomes that value plus 8dp, keeping the
        // text off the padding strip.
        if (m_columnPaddingDp == Float.MAX_VALUE)
            m_columnPaddingDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m_columnPadding, dm);
        else setPadding(0, 0, (int) (m_columnPaddingDp + m_8dp), 0);

        preparePaint();
        // Without the button background, only the drawn paths sit behind the text.
        setBackgroundResource(0);
        setEllipsize(TextUtils.TruncateAt.END);
        setLines(1);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Setup the Paint instances that will be used to draw the View's Path.
     *
     * @see com.selvevel.widget.PrimaryRockUnitView#m_paint m_paint
     * @see com.selvevel.widget.PrimaryRockUnitView#m_hintPaint m_hintPaint
     */
    private void preparePaint() {
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_paint.setColor(m_colour);
        m_paint.setStyle(Paint.Style.FILL);

        m_hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_hintPaint.setColor(m_colour);
        m_hintPaint.setStyle(Paint.Style.FILL);
        // 153 is 60% of 255, giving a translucent shade of the same colour.
        m_hintPaint.setAlpha(153);
    }

    /**
     * Upon any size change in the View, we should recalculate the Paths that
     * will be used to draw the View.
     *
     * @param width
     *      The new width of the View.
     * @param height
     *      The new height of the View.
     * @param oldWidth
     *      The old width of the View.
     * @param oldHeight
     *      The old height of the View.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        m_width = width;
        m_height = height;

        // Both paths depend on width and height and are built here and in setColumnPadding, so
        // they do not exist before the first of these.
        generatePath();
        generateHintPath();
    }

    /**
     * Generate the path that will be used by the View when drawing its icon
     * header. The path is built once per size or column padding change rather
     * than on every draw.
     */
    private void generatePath() {
        // The body is inset by one radius from the top, left and bottom, with rounded corners. The
        // right strip of m_columnPaddingDp is filled to full height, and quarter arcs join it to
        // the inset edges.
        m_path = new Path();

        float x = m_width;
        float y = 0f;

        m_path.moveTo(x, y);
        x = x - m_columnPaddingDp;
        m_path.lineTo(x, y);

        RectF boundingBox = new RectF(x - m_2radiusDp, y - m_radiusDp, x, y + m_radiusDp);
        m_path.arcTo(boundingBox, 0, 90);

        x = m_2radiusDp;
        y = m_radiusDp;
        m_path.lineTo(x, y);

        boundingBox.set(x - m_radiusDp, y, x + m_radiusDp, y + m_2radiusDp);
        m_path.arcTo(boundingBox, 180, 90);

        x = m_radiusDp;
        y = m_2radiusDp;
        m_path.lineTo(x, y);

        y = m_height - m_2radiusDp;
        m_path.lineTo(x, y);

        boundingBox.set(x, y - m_radiusDp, x + m_2radiusDp, y + m_radiusDp);
        m_path.arcTo(boundingBox, 90, 90);

        x = m_2radiusDp;
        y = m_height - m_radiusDp;
        m_path.lineTo(x, y);

        x = m_width - m_columnPaddingDp - m_radiusDp;
        m_path.lineTo(x, y);

        boundingBox.set(x - m_radiusDp, y, x + m_radiusDp, y + m_2radiusDp);
        m_path.arcTo(boundingBox, 270, 90);

        m_path.lineTo(m_width, m_height);
        m_path.lineTo(m_width, 0f);

        m_path.close();
    }

    /**
     * Generates the path required to draw the View's hint view.
     */
    private void generateHintPath() {
        // The hint fills the full height up to the padding strip. Its left corners have twice the
        // radius (the 4r box) and its right edge is square. Because it is larger than the body and
        // drawn beneath it, it shows as a translucent rim.
        m_hintPath = new Path();

        float x = m_width - m_columnPaddingDp;
        float y = 0f;

        m_hintPath.moveTo(x, y);
        x = m_2radiusDp;
        m_hintPath.lineTo(x, y);

        RectF boundingBox = new RectF(0f, 0f, m_4radiusDp, m_4radiusDp);
        m_hintPath.arcTo(boundingBox, 180, 90);

        y = m_2radiusDp;
        m_hintPath.lineTo(0f, y);

        y = m_height - m_2radiusDp;
        m_hintPath.lineTo(0f, y);

        boundingBox.set(0f, y - m_2radiusDp, m_4radiusDp, y + m_2radiusDp);
        m_hintPath.arcTo(boundingBox, 90, 90);

        x = m_2radiusDp;
        y = m_height;
        m_hintPath.lineTo(x, y);

        x = m_width - m_columnPaddingDp;
        m_hintPath.lineTo(x, y);

        y = 0f;
        m_hintPath.lineTo(x, y);

        m_hintPath.close();
    }

    /**
     * Draw the View from the path calculated earlier in the process. If
     * the View is being hovered, draw the hint path first.
     *
     * @param canvas
     *      The android.graphics.Canvas canvas provided by the system for
     *      drawing the View on the Screen.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The hint is drawn first so the body covers its middle. super.onDraw comes last so the
        // label sits on top.
        if (isClickable() && m_onHover) {
            canvas.drawPath(m_hintPath, m_hintPaint);
        }

        canvas.drawPath(m_path, m_paint);

        super.onDraw(canvas);
    }

    /**
     * Overridden to intercept MotionEvent.ACTION_DOWN, ACTION_MOVE and ACTION_UP for use
     * in demonstrating the button pressing aspect of the View.
     *
     * @param event
     *      The MotionEvent.
     *
     * @return
     *      <code>true</code> if input handled. <code>false</code> otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN, MOVE and UP are consumed here. A move within the view keeps the press and its
        // hint, and leaving the view ends both. UP clicks only a press still on the view, and only
        // while the view is enabled. Any other action clears the hint and goes to Button.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_onHover = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (m_onHover && !isOnView(event)) {
                    m_onHover = false;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean pressed = m_onHover && isOnView(event);
                m_onHover = false;
                invalidate();
                if (pressed && isEnabled()) performClick();
                return true;
        }

        m_onHover = false;
        invalidate();

        return super.onTouchEvent(event);
    }

    /** Whether the event lies within the view's bounds. */
    private boolean isOnView(MotionEvent event) {
        return new RectF(0, 0, getWidth(), getHeight()).contains(event.getX(), event.getY());
    }

    /**
     * Sets the fill colour of the View.
     *
     * @param colour
     *      A String representation of the colour. Supports hex values in the format
     *      #RRGGBB and #AARRGGBB (Alpha optional) and / or predefined values supported
     *      by {@link android.graphics.Color}. Attempting to use any substitute values
     *      will result in the colour falling back to the default primary colour.
     */
    @SuppressWarnings("unused")
    public void setColour(String colour)	{
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown format or name.
            m_colour = Color.parseColor(colour);
        } catch (IllegalArgumentException iae) {
            m_colour = m_context.getResources().getColor(R.color.mve_primary_app_colour);
        }

        m_paint.setColor(m_colour);
        m_hintPaint.setColor(m_colour);
        // setColor also overwrites alpha, so the hint's translucency has to be applied again.
        m_hintPaint.setAlpha(153);
    }

    /**
     * Sets the padding width at the right hand side of the cell for which
     * the view will be used.
     *
     * @param padding
     *      The size of the row padding to accommodate in DP.
     */
    @SuppressWarnings("unused")
    public void setColumnPadding(int padding) {
        m_columnPadding = padding;
        // Held in pixels. The paths are rebuilt for the current size and drawn again.
        m_columnPaddingDp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, m_columnPadding, m_resources.getDisplayMetrics());

        setPadding(0, 0, (int) (m_columnPaddingDp + m_8dp), 0);
        generatePath();
        generateHintPath();
        invalidate();
    }

    /**
     * The Context that given to the View instance.
     */
    private Context m_context;

    /**
     * A Resources instance for the View.
     */
    private Resources m_resources;

    /**
     * The Paint that will be used for drawing.
     */
    private Paint m_paint;

    /**
     * The Paint that will be used for drawing the hint path.
     */
    private Paint m_hintPaint;

    /**
     * The Path that we will use to draw the view.
     */
    private Path m_path;

    /**
     * The Path that will be used to draw the hint area.
     */
    private Path m_hintPath;

    /**
     * The various dimensions used throughout the object.
     */
    private int m_width, m_height;

    /**
     * 1, 2 and 4 times the arc radius in DP.
     */
    private float m_radiusDp, m_2radiusDp, m_4radiusDp;

    /**
     * Padding values used in calculations.
     */
    private float m_8dp;

    /**
     * The radius of the corners.
     */
    private int m_radius = 4;

    /**
     * The padding between the view and a column cell's right edge.
     */
    private int m_columnPadding = 36;

    /**
     * Same as above but in floating point DP.
     */
    private float m_columnPaddingDp = Float.MAX_VALUE;

    /**
     * The colour of the icon.
     */
    private int m_colour = Color.GREEN;

    /**
     * Whether the View is currently being pressed.
     */
    private boolean m_onHover = false;
}
