/*
 * Small 64dp compass button drawn directly on a canvas: a white dial with black tick marks and a
 * red triangle, turned by a rotation angle, with the integer bearing printed over it as three
 * digits and a degree sign. setOrientationListener registers the view for both north and bearing
 * callbacks. North changes arrive through the overridden setRotation and bearing changes through
 * setBearing, and each redraws only when its value changes. Tapping the dial toggles a paused
 * state that freezes both values until the next tap. The view ignores touches until a listener has
 * been set.
 */
package com.selvevel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.selvevel.widget.util.OrientationListener;

import java.text.DecimalFormat;

public class ButtonCompass extends View
        implements OrientationListener.OnNorthChangedListener,
        OrientationListener.OnBearingChangedListener {
  /**
   * Canvas angle 0 points right along +x, where the triangle and ticks are built. Turning by -90
   * puts that direction at the top when the rotation is 0.
   */
  private static final int    CANVAS_ROTATION_CORRECTION = -90;
  /**
   * Rotation changes of 1 degree or less are dropped, which limits redraws from small sensor
   * noise.
   */
  private static final float  DELTA_PRECISION            = 1.0f;
  /**
   * The quoted degree sign is a literal, and the 000 pads to three digits, so 7 is shown as 007°.
   */
  public  static final DecimalFormat BEARING = new DecimalFormat("000'°'");

  private Resources m_resources;

  private float m_64dp, m_8dp, m_4dp, m_14sp;
  private float m_diameter;
  private float m_radius;
  private float m_paddedRadius;
  private float m_smallDegreeWidth;

  private PointF m_center;
  private PointF m_textPos;

  private Path m_triangle;

  private Paint m_blackPaint;
  private Paint m_whitePaint;
  private Paint m_smallTextPaint;
  private Paint m_redPaint;
  private Paint.FontMetrics m_smallTextMetrics;

  private float[] m_compassThumbLines;

  private OrientationListener m_orientationListener;

  private boolean m_isTranslucent = false;

  private int     m_iBearing = 0;
  private float   m_bearing  = 0.0f;
  private float   m_rotation = 0.0f;
  private boolean m_isPaused = false;

  public ButtonCompass(Context context) {
    super(context);
    init();
  }

  public ButtonCompass(Context context, AttributeSet attrs) {
    super(context, attrs);
    parseAttributes(context, attrs);
    init();
  }

  public ButtonCompass(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    parseAttributes(context, attrs);
    init();
  }

  private void parseAttributes(Context c, AttributeSet attrs) {
    TypedArray a = c.getTheme().obtainStyledAttributes(
            attrs, R.styleable.ButtonCompass, 0, 0);
    try {
      m_isTranslucent = a.getBoolean(R.styleable.ButtonCompass_isTranslucent,
              false);
    } finally {
      a.recycle();
    }
  }

  private void init() {
    m_resources = getResources();
    DisplayMetrics dm = m_resources.getDisplayMetrics();
    m_64dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 64, dm
    );
    m_8dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8, dm
    );
    m_4dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4, dm
    );
    m_14sp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 14, dm
    );
    m_diameter = m_64dp;
    m_radius = m_diameter / 2.0f;
    // Drawing is inset 2px from the measured radius, matching the 2px black stroke so the outline
    // is not clipped at the view edge.
    m_paddedRadius = m_radius - 2.0f;

    initPaints();
  }

  private void initPaints() {
    m_blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_blackPaint.setColor(Color.BLACK);
    m_blackPaint.setStyle(Paint.Style.STROKE);
    m_blackPaint.setStrokeWidth(2);

    m_redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_redPaint.setColor(Color.RED);
    m_redPaint.setStyle(Paint.Style.FILL);

    m_whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_whitePaint.setColor(Color.WHITE);
    m_whitePaint.setStyle(Paint.Style.FILL);
    m_whitePaint.setStrokeWidth(2);
    // In translucent mode the dial fill is drawn at 163 of 255 opacity, about 64%, instead of
    // opaque.
    m_whitePaint.setAlpha(m_isTranslucent? 163 : 255);

    m_smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_smallTextPaint.setColor(Color.BLACK);
    m_smallTextPaint.setTextAlign(Paint.Align.CENTER);
    m_smallTextPaint.setTextSize(m_14sp);
    m_smallTextPaint.setAlpha(255);
    m_smallTextMetrics = m_smallTextPaint.getFontMetrics();

    float[] dim = new float[2];
    m_smallTextPaint.getTextWidths("0°", dim);
    // Width of three zeros plus a degree sign approximates the widest bearing text. It is used to
    // left-align the text so that it sits centered on the dial.
    m_smallDegreeWidth = dim[0] * 3 + dim[1];
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int dia = (int)(m_diameter + 0.5f);
    setMeasuredDimension(dia, dia);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    // w / 2 is integer division done before the PointF is built, so the center lands on whole
    // pixels.
    m_center = new PointF(w / 2, h / 2);
    m_textPos = new PointF(m_center.x - (m_smallDegreeWidth / 2.0f),
            m_center.y + m_smallTextMetrics.descent);
    buildInstrumentLines();
    buildTrianglePath();
  }

  private void buildInstrumentLines() {
    float radius    = m_paddedRadius;
    float tickMinor = radius - m_4dp;
    float tickMajor = tickMinor - m_4dp;

    // drawLines reads groups of four floats as x0, y0, x1, y1. Each tick runs from the padded rim
    // inward: 8dp at 90, 180 and 270 degrees, and 4dp at every other multiple of 10.
    m_compassThumbLines = new float[144];
    int idx = 0;
    for (int deg = 0; deg < 360; deg += 10) {
      // 0 degrees gets no tick, because the red triangle marks that direction.
      if (deg != 0) {
        double rad = Math.toRadians(deg);
        m_compassThumbLines[idx++] = (float) Math.cos(rad) * radius;
        m_compassThumbLines[idx++] = (float) Math.sin(rad) * radius;

        if (deg % 90 == 0) {
          m_compassThumbLines[idx++] = (float) Math.cos(rad) * tickMajor;
          m_compassThumbLines[idx++] = (float) Math.sin(rad) * tickMajor;
        } else             {
          m_compassThumbLines[idx++] = (float) Math.cos(rad) * tickMinor;
          m_compassThumbLines[idx++] = (float) Math.sin(rad) * tickMinor;
        }
      }
    }
  }

  private void buildTrianglePath() {
    float offset = m_paddedRadius;

    // The tip touches the padded rim on the +x axis, and the base lies 8dp inward, 8dp wide. The
    // canvas rotation in onDraw turns it with the dial.
    PointF p1 = new PointF(offset, 0.0f);
    PointF p2 = new PointF(offset - m_8dp, -m_4dp);
    PointF p3 = new PointF(offset - m_8dp, m_4dp);

    m_triangle = new Path();
    m_triangle.moveTo(p1.x, p1.y);
    m_triangle.lineTo(p2.x, p2.y);

    m_triangle.lineTo(p3.x, p3.y);
    m_triangle.lineTo(p1.x, p1.y);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Only the dial is rotated. The canvas is restored before the bearing text is drawn, so the
    // text stays upright.
    canvas.save();
    canvas.translate(m_center.x, m_center.y);
    canvas.rotate(m_rotation + CANVAS_ROTATION_CORRECTION);

    canvas.drawCircle(0.0f, 0.0f, m_paddedRadius, m_whitePaint);
    canvas.drawCircle(0.0f, 0.0f, m_paddedRadius, m_blackPaint);
    canvas.drawLines(m_compassThumbLines, m_blackPaint);
    canvas.drawPath(m_triangle, m_redPaint);
    canvas.restore();

    String bearing = BEARING.format(m_iBearing);

    // The paint's default alignment is CENTER. It is switched to LEFT just for this draw, so that
    // m_textPos, computed from the estimated text width, gives the left edge, and is then set
    // back.
    m_smallTextPaint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText(bearing, m_textPos.x, m_textPos.y, m_smallTextPaint);
    m_smallTextPaint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // Without an orientation listener the view reports every touch as unhandled.
    if (m_orientationListener == null) return false;
    boolean handled = false;

    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Claiming ACTION_DOWN inside the circle is what lets the matching ACTION_UP reach
        // handleActionUp.
        handled = isInstrumentHit(e);
        break;
      case MotionEvent.ACTION_UP:
        handled = handleActionUp(e);
        break;
    }

    return handled;
  }

  protected boolean handleActionUp(MotionEvent e) {
    // A tap only counts if the release is also inside the circle. Each counted tap flips the
    // paused state and then fires performClick.
    if (isInstrumentHit(e)) {
      if (m_isPaused) m_isPaused = false;
      else            m_isPaused = true;
      performClick();
      return true;
    }
    return false;
  }

  protected boolean isInstrumentHit(MotionEvent e) {
    // Uses the unpadded radius, so the hit area reaches the view's edge even though the dial is
    // drawn 2px smaller.
    return (Math.pow((e.getX() - m_center.x), 2) + 
            Math.pow((e.getY() - m_center.y), 2)) < Math.pow(m_radius, 2);
  }

  public void setOrientationListener(OrientationListener listener) {
    m_orientationListener = listener;
    m_orientationListener.addOnNorthChangedListener(this);
    m_orientationListener.addOnBearingChangedListener(this);
  }

  @Override
  public void onBearingChanged(float bearing) {
    setBearing(bearing);
  }

  @Override
  public void onNorthChanged(float north) {
    // The dial turns opposite to the reported north. Example: north 30 gives rotation -30, which
    // onDraw turns into a canvas rotation of -120.
    setRotation(-north);
  }

  public void setBearing(float bearing) {
    if (!m_isPaused && m_bearing != bearing) {
      // Java's remainder keeps the sign, and the int cast truncates toward zero. So 359.7 shows as
      // 359, 725 becomes 5, and -5.5 becomes -5.
      m_bearing  = bearing % 360;
      m_iBearing = (int) m_bearing % 360;
      invalidate();
    }
  }

  public int getBearing() {
    return m_iBearing;
  }

  public boolean isPaused() {
    return m_isPaused;
  }
  
  /**
   * Overrides the View method without calling it, so the view itself never turns; the angle is
   * only used by the canvas rotation in onDraw. Paused state and changes within DELTA_PRECISION
   * leave the stored angle unchanged. Example: from 10, a new value of 10.8 is ignored and 11.5 is
   * applied.
   */
  @Override
  public void setRotation(float rotation) {
    if (!m_isPaused && m_rotation != rotation) {
      if (Math.abs(m_rotation - rotation) > DELTA_PRECISION) {
        m_rotation = rotation;
        invalidate();
      }
    }
  }
}
