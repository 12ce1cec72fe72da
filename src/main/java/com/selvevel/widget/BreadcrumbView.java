/*
 * Strip view with a fixed height of 32dp. It draws a row of page dots centered on the width, with
 * the dot at the current index in dark grey, and a round close button with a white X at the right
 * end. Size changes and setCount recompute where the dot row starts, and setIndex redraws the row.
 * A press on the close button shows a translucent halo. Releasing the touch clears the halo and
 * fires performClick.
 */
package com.selvevel.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class BreadcrumbView extends View {
  private static final String MV_GREY_70 = "#707173";
  private static final String MV_GREY_40 = "#B1B3B4";

  private Resources m_resources;

  /**
   * Dimensions converted from dp to pixels once, using the display density.
   */
  private float m_2dp, m_4dp, m_6dp, m_12dp, m_16dp, m_32dp;

  private int m_width;
  private int m_height;
  private PointF m_center;
  private int m_count = 5;
  private int m_index = 0;
  private float m_breadcrumbStart;
  private float m_breadcrumbSpacing;
  private boolean m_onHover = false;

  private Paint m_grey_70;
  private Paint m_grey_70_highlight;
  private Paint m_grey_40;
  private Paint m_white;

  public BreadcrumbView(Context context) {
    super(context);
    init();
  }

  public BreadcrumbView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BreadcrumbView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    m_resources = getResources();

    DisplayMetrics dm = m_resources.getDisplayMetrics();
    m_2dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2, dm
    );
    m_4dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4, dm
    );
    m_6dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 6, dm
    );
    m_12dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 12, dm
    );
    m_16dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16, dm
    );
    m_32dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32, dm
    );

    m_breadcrumbSpacing = m_16dp;
    preparePaint();
  }

  private void preparePaint() {
    m_grey_70 = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_grey_70.setColor(Color.parseColor(MV_GREY_70));
    m_grey_70.setStyle(Paint.Style.FILL);

    m_grey_70_highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_grey_70_highlight.setColor(Color.parseColor(MV_GREY_70));
    m_grey_70_highlight.setStyle(Paint.Style.FILL);
    // 153 of 255 is about 60% opacity, so the pressed-state halo reads lighter than the solid
    // button it surrounds.
    m_grey_70_highlight.setAlpha(153);

    m_grey_40 = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_grey_40.setColor(Color.parseColor(MV_GREY_40));
    m_grey_40.setStyle(Paint.Style.FILL);

    m_white = new Paint(Paint.ANTI_ALIAS_FLAG);
    m_white.setColor(Color.WHITE);
    m_white.setStyle(Paint.Style.STROKE);
    m_white.setStrokeWidth(m_2dp);
    m_white.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is taken from the spec size whatever its mode; height is fixed at 32dp, rounded to the
    // nearest pixel.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
            (int) (m_32dp + 0.5f));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    m_width = w;
    m_height = h;
    m_center = new PointF(m_width / 2.0f, m_height / 2.0f);
    calculateBreadcrumbStart();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The close button's center sits half the view height in from the right edge. With a height of
    // 32dp that is 16dp in, so the 16dp halo touches the right edge.
    if (m_onHover) canvas.drawCircle(m_width - m_center.y, m_center.y, 
            m_16dp, m_grey_70_highlight);
    canvas.drawCircle(m_width - m_center.y, m_center.y, m_12dp, m_grey_70);

    // The two diagonals run 6dp each way from the button center and together form the X inside the
    // 12dp circle.
    canvas.drawLine(m_width - m_center.y + m_6dp, m_center.y + m_6dp,
            m_width - m_center.y - m_6dp, m_center.y - m_6dp, m_white);
    canvas.drawLine(m_width - m_center.y - m_6dp, m_center.y + m_6dp,
            m_width - m_center.y + m_6dp, m_center.y - m_6dp, m_white);

    for (int i = 0; i < m_count; i++) {
      if (i == m_index) {
        canvas.drawCircle(m_breadcrumbStart + m_breadcrumbSpacing * i,
                m_center.y, m_4dp, m_grey_70);
      } else {
        canvas.drawCircle(m_breadcrumbStart + m_breadcrumbSpacing * i,
                m_center.y, m_4dp, m_grey_40);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    boolean handled = false;
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // ACTION_DOWN is only claimed inside the close button. If it is not claimed, the view does
        // not receive the ACTION_UP of that gesture.
        if (isCloseButtonHit(e)) {
          m_onHover = true;
          invalidate();
          handled = true;
        }
        break;
      case MotionEvent.ACTION_UP:
        handled = true;
        m_onHover = false;
        invalidate();
        performClick();
        break;
    }
    return handled;
  }

  private boolean isCloseButtonHit(MotionEvent e) {
    // The hit area is the drawn 12dp button, measured with squared distances from the same center
    // used in onDraw.
    return (Math.pow((e.getX() - (m_width - m_center.y)), 2) + 
            Math.pow((e.getY() - m_center.y), 2)) < Math.pow(m_12dp, 2);
  }

  public void setCount(int count) {
    m_count = count;
    // m_center is null until the first onSizeChanged. Before layout only the count is stored, and
    // the start is computed once a size is known.
    if (m_center != null) calculateBreadcrumbStart();
    invalidate();
  }

  private void calculateBreadcrumbStart() {
    // Example: center x 160px, spacing 16px and count 5 give a start of 160 - 16 * 5 / 2 = 120, so
    // the dots are drawn at 120, 136, 152, 168 and 184.
    m_breadcrumbStart = m_center.x - m_breadcrumbSpacing * 
            m_count / 2.0f;
  }

  public void setIndex(int index) {
    // Returning early on an unchanged index avoids a needless redraw.
    if (m_index == index) return;
    m_index = index;
    invalidate();
  }
}
