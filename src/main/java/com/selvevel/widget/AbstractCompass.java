/*
 * Composite compass view that inflates a layout of three stacked images (background, declination
 * marker, north arrow), takes their drawables from subclasses and turns them to match the stored
 * north, heading and declination angles. Angles come from XML attributes, from setters, or from an
 * OrientationListener whose north callbacks feed setNorth, which then calls updateRotations.
 * setOrientationListener must run before requestUpdates or stopUpdates, because both use the
 * listener field directly. Releasing a touch on the circular face animates the background and
 * declinator back toward north.
 */
package com.selvevel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvevel.widget.util.OrientationListener;

public abstract class AbstractCompass extends RelativeLayout {
  protected static final String TAG = "com_selvevel_widget_compass";

  protected Context m_context;

  protected ImageView m_compassBackground;
  protected ImageView m_compassDeclinator;
  protected ImageView m_compassNorthArrow;

  protected int m_width = 0;
  protected int m_height = 0;
  protected int m_radius = 0;

  protected int m_shortAnimationDuration;

  protected Point m_center = new Point(0, 0);
  protected float m_heading = 0f;
  protected float m_declination = 0f;
  protected float m_north = 0f;

  protected boolean m_isThumbnail = false;
  protected boolean m_rotateBezel = false;

  protected OrientationListener m_orientationListener;
  protected OrientationListener.OnNorthChangedListener m_northListener;

  protected abstract int compassBackgroundResource();

  protected abstract int compassDeclinatorResource();

  protected abstract int compassNorthArrowResource();

  public AbstractCompass(Context context) {
    super(context);
    init(context);
  }

  public AbstractCompass(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attributes are read before init so that the first updateRotations call already uses the XML
    // angles and bezel mode; the single-argument constructor keeps the field defaults.
    TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.MveCompass, 0, 0
    );

    try {
      m_heading = a.getFloat(R.styleable.MveCompass_compass_bearing, 
              m_heading);
      m_declination = a.getFloat(R.styleable.MveCompass_compass_declination,
              m_declination);
      m_north = a.getFloat(R.styleable.MveCompass_compass_north, m_north);
      m_isThumbnail = a.getBoolean(R.styleable.MveCompass_is_thumbnail, 
              m_isThumbnail);
      m_rotateBezel = a.getBoolean(R.styleable.MveCompass_rotate_bezel, false);
    } finally {
      a.recycle();
    }
    init(context);
  }

  protected void init(Context context) {
    m_context = context;
    LayoutInflater li = LayoutInflater.from(m_context);
    li.inflate(R.layout.composite_compass, this, true);

    m_compassBackground = findViewById(
            R.id.mve_compass__background);
    m_compassDeclinator = findViewById(
            R.id.mve_compass__declinator);
    m_compassNorthArrow = findViewById(
            R.id.mve_compass__north_arrow);

    m_compassBackground.setImageResource(compassBackgroundResource());
    m_compassDeclinator.setImageResource(compassDeclinatorResource());
    m_compassNorthArrow.setImageResource(compassNorthArrowResource());

    m_shortAnimationDuration = getResources().getInteger(
            android.R.integer.config_shortAnimTime);

    // Rotations are applied before the edit-mode check so the layout preview shows the images
    // turned; the north callback is only created outside edit mode.
    updateRotations();
    if (isInEditMode()) return;

    m_northListener = new OrientationListener.OnNorthChangedListener() {
      @Override
      public void onNorthChanged(float north) {
        AbstractCompass.this.setNorth(north);
      }
    };
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    m_width = w;
    m_height = h;
    m_center.x = w / 2;
    // Integer division: a 101 by 60 view gives center (50, 30) and radius 30, the largest circle
    // that fits the shorter side.
    m_center.y = m_height / 2;
    m_radius = Math.min(w, h) / 2;
  }

  public void setDeclination(float declination) {
    if (m_declination != declination) m_declination = declination;
  }

  public void setHeading(float heading) {
    m_heading = heading;
  }

  public void setNorth(float north) {
    if (m_north != north) {
      // Java's remainder keeps the sign, so 370 becomes 10 and -370 becomes -10. The inequality
      // test compares the raw argument with the already reduced value, so 370 passes it even when
      // 10 is stored.
      m_north = north % 360;
      updateRotations();
    }
  }

  public void setThumbnailMode(boolean newMode) {
    m_isThumbnail = newMode;
  }

  public void rotateBezel(boolean bezel) {
    m_rotateBezel = bezel;
  }

  /**
   * Converts the north angle into a bearing corrected by declination. Example: north 30,
   * declination 10 gives 360 - 30 + 10 = 340; north 0, declination 5 gives 365, which the check
   * below reduces to 5.
   */
  public float bearing() {
    float bear = 360 - m_north + m_declination;
    if (!(bear < 360)) bear -= 360;
    return bear;
  }

  public float declination() {
    return m_declination;
  }

  public float heading() {
    return m_heading;
  }

  public float north() {
    return m_north;
  }

  public boolean isThumbnail() {
    return m_isThumbnail;
  }

  /**
   * With bezel rotation on, the background follows north; otherwise it follows heading. The
   * declinator is offset from heading by the declination.
   */
  public void updateRotations() {
    if (m_rotateBezel) {
      m_compassBackground.setRotation(m_north);
    } else {
      m_compassBackground.setRotation(m_heading);
    }
    m_compassDeclinator.setRotation(m_heading + m_declination);
    m_compassNorthArrow.setRotation(m_north);
  }

  public OrientationListener getOrientationListener() {
    return m_orientationListener;
  }

  public void setOrientationListener(OrientationListener listener) {
    m_orientationListener = listener;
    requestUpdates();
  }

  public void requestUpdates() {
    m_orientationListener.addOnNorthChangedListener(m_northListener);
    m_orientationListener.requestUpdates();
  }

  public void stopUpdates() {
    m_orientationListener.removeOnNorthChangedListener(m_northListener);
    m_orientationListener.stopUpdates();
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // In thumbnail mode the view behaves like a plain layout. A touch outside the circular face
    // returns false, so the gesture is not consumed by this view.
    if (m_isThumbnail) return super.onTouchEvent(e);
    else if (!isCompassFaceHit(e)) return false;

    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        return handleActionDown(e);
      case MotionEvent.ACTION_UP:
        return handleActionUp(e);
    }

    return super.onTouchEvent(e);
  }

  protected boolean handleActionDown(MotionEvent e) {
    // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP is delivered
    // here.
    return true;
  }

  protected boolean handleActionUp(MotionEvent e) {
    // Rotate back to north along the shorter way round
    float from = m_heading - m_north;
    float to;
    if (-180 <= from && from <= 180) to = -from;
    else if (from > 180) to = 360 - from;
    else if (from < -180) to = -360 - from;
    else to = from;

    // rotationBy is relative to the view's current rotation. The background only animates when it
    // follows heading, because a bezel that follows north is already there.
    if (!m_rotateBezel) m_compassBackground.animate().rotationBy(to)
            .setDuration(m_shortAnimationDuration).setListener(null);
    m_compassDeclinator.animate().rotationBy(to).
            setDuration(m_shortAnimationDuration).setListener(null);
    // Heading is set to north right away, while the animation is still running.
    m_heading = m_north;
    return true;
  }

  protected boolean isCompassFaceHit(MotionEvent e) {
    // Compares squared distances so no square root is needed; a point exactly on the rim counts as
    // a miss.
    return (Math.pow((e.getX() - m_center.x), 2) + Math.pow((e.getY() - m_center.y), 2) < 
            Math.pow(m_radius, 2));
  }
}
