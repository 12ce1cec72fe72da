package com.selvevel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.selvevel.widget.util.OrientationListener;
import com.selvevel.widget.util.OrientationListener.OnBearingChangedListener;
import com.selvevel.widget.util.OrientationListener.OnNorthChangedListener;
import com.selvevel.widget.util.OrientationListener.OnPlaneChangedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A compass view that receives orientation data in real-time from an
 * associated {@link OrientationListener}.
 *
 * A Clino instrument can also be displayed. It displays the plane or
 * the lineation measured by the device.
 * 
 * In compass mode a clino thumbnail is shown at the bottom right, in
 * clino mode a compass thumbnail is shown at the bottom left.
 * 
 * The instrument and the thumbnail may be swapped by tapping
 * the thumbnail.
 * 
 * A manual reading may be taken by holding your finger on the 
 * instrument.
 */
public class CompassClino extends View {
	private enum AnimationStatus {
		NotAnimating,
		ToCompassMode,
		ToClinoMode,
	}
	
	/**
	 * <p>The {@link Mode Mode}'s currently supported by 
	 * {@link CompassClino CompassClino}.</p>
	 * 
	 * <p>Use these modes to control the function of the 
	 * instrument.</p>
	 */
	public static enum Mode {
		/** Enables the 360 degree compass. */
		COMPASS(1.0f,1.0f),
		
		/** Enables plane and lineation measurements. */
		CLINO(1.0f,1.0f);
		
		private final float orientationPrecision;
		private final float planePrecision;
		
		private Mode(final float orientationPrecision, final float planePrecision) {
			this.orientationPrecision = orientationPrecision;
			this.planePrecision = planePrecision;
		}
		
		/**
		 * The precision is measured in degrees. The value returned is
		 * not the precision for the sensors but is rather the minimum
		 * change in parameters that warrants the view to update.
		 * 
		 * @return The precision (in degrees) for changes to the
		 * 			compass's orientation.
		 */
		float orientationPrecision() {
			return orientationPrecision;
		}
		
		/**
		 * The precision is measured in degrees. The value returned is
		 * not the precision for the sensors but is rather the minimum
		 * change in parameters that warrants the view to update.
		 * 
		 * @return The precision (in degrees) for changes to the clino's
		 * 			plane or lineation.
		 */
		float planePrecision() {
			return planePrecision;
		}
	}
	
	/**
	 * <p>The {@link ClinoMode ClinoMode}'s currently supported 
	 * by the clino displayed on the instrument while taking
	 * measurements. </p>
	 * 
	 * <p>{@link ClinoMode#PLANE PLANE} draws the plane on an
	 * {@link StereographicProjection equal angle or 
	 * equal area} stereonet.</p>
	 * 
	 * <p>{@link ClinoMode#LINEATION LINEATION} draws the
	 * lineation.</p>
	 */
	public static enum ClinoMode {
		/** 
		 * Enables plane mode.
		 */
		PLANE,
		
		/**
		 * Enables lineation mode.
		 */
		LINEATION;
	}
	
	/**
	 * <p>Enables users to display data on an 
	 * {@link StereographicProjection equal angle or equal 
	 * area} type of stereonet.</p>
	 */
	public static enum StereographicProjection {
		/** 
		 * Displays the clino on a Schmidt equal area 
		 * diagram.
		 */
		SCHMIDT_EQUAL_AREA,
		
		/**
		 * Displays the clino on the Wulff equal angle 
		 * diagram.
		 */
		WULFF_EQUAL_ANGLE;
	}
	
	/**
	 * An interface definition for a callback to be invoked when the 
	 * {@link CompassClino CompassClino} mode changes.
	 */
	public interface OnModeChangedListener {
		/**
		 * Called when the mode changes.
		 * 
		 * @param mode				The current mode.
		 */
		void onModeChanged(Mode mode);
	}
	
	/**
	 * An interface definition for a callback to be invoked when the 
	 * {@link CompassClino CompassClino} takes a clino measurement.
	 *
	 */
	public interface OnClinoChangedListener {
		/**
		 * Called when a valid measurement is made.
		 * 
		 * @param mode				The current {@link ClinoMode ClinoMode}.
		 * 							If the mode is {@link ClinoMode#PLANE PLANE}
		 * 							then the azimuth and dip are provided in
		 * 							the first and second parameters respectively.
		 * 							If the mode is {@link ClinoMode#LINEATION LINEATION}
		 * 							then the plunge azimuth and plunge are provided
		 * 							in the first and second parameters respectively.
		 * @param azimuth			If the mode is {@link ClinoMode#PLANE PLANE}
		 * 							this is the azimuth in degrees.
		 * 							If the mode is {@link ClinoMode#LINEATION LINEATION}
		 * 							this is the plunge azimuth in degrees.
		 * @param dip				If the mode is {@link ClinoMode#PLANE PLANE}
		 * 							this is the dip in degrees.
		 * 							If the mode is {@link ClinoMode#LINEATION LINEATION}
		 * 							this is the plunge in degrees.
		 */
		void onClinoChanged(ClinoMode mode, float azimuth, float dip);
	}
	
	/**
	 * <p>An interface definition for a callback to be invoked when
	 * the {@link CompassClino CompassClino} view changes from a 
	 * real-time event to a static event, such as when the user  
	 * touches the view to take a measurement.</p>
	 * 
	 * <p>Useful for halting data collection while the user is 
	 * taking a measurement.</p>
	 */
	public interface MeasureEventListener {
		/**
		 * Called when the user starts taking measurements.
		 */
		void onMeasureEvent();
		
		/**
		 * Called when the user stops taking measurements.
		 */
		void onResume();
	}
	
	/**
	 * Canvas angle 0 points right; turning by -90 puts 0° at the top.
	 */
	private static final int CANVAS_ROTATION_CORRECTION = -90;
	/**
	 * Pads to three digits with a degree sign: 7 becomes "007°".
	 */
	public static final DecimalFormat BEARING = new DecimalFormat("000'°'");
	private static final String TAG = CompassClino.class.getCanonicalName();
	
	// display dimensions
	private int m_shortAnimTime;
	private int m_mediumAnimTime;
	private float m_diameter;
	private float m_radius;
	private float m_64dp;
	private float m_32dp;
	private float m_16dp;
	private float m_8dp;
	private float m_4dp;
	private float m_2dp;
	private float m_10sp;
	private float m_14sp;
	private float m_28sp;
	private float m_paddedRadius;
	private float m_thumbRadius;
	private float m_thumbPaddedRadius;
	private float m_thumbDiameter;
	
	// display sizes
	private Resources m_resources;
	private RectF m_rect;
	private RectF m_arcRect;
	private PointF m_center;
	
	// display paints
	private Paint m_blackPaint;
	private Paint m_greenPaint;
	private Paint m_redPaint;
	private Paint m_thinPaint;
	private Paint m_whitePaint;
	private Paint m_largeTextPaint;
	private Paint m_smallTextPaint;
	private Paint m_tinyTextPaint;

	// font metrics
	private Paint.FontMetrics m_largeTextMetrics;
	private Paint.FontMetrics m_smallTextMetrics;
	private Paint.FontMetrics m_tinyTextMetrics;
	
	protected Mode m_mode = Mode.COMPASS;
	protected ClinoMode m_clinoMode = ClinoMode.PLANE;
	
	private StereographicProjection m_projection = StereographicProjection.WULFF_EQUAL_ANGLE;
	
	private AnimationStatus m_animationStatus = AnimationStatus.NotAnimating;
	private AnimatorSet m_animation = null;
	
	private float m_bearing = 0.0f;
	/**
	 * Negative means no fixed heading. The heading arc and marks are drawn only while this is 0 or
	 * more.
	 */
	private float m_heading = -1.0f;
	private String m_ordinal = "N";
	private float m_rotation = 0.0f;
	private float m_localAzimuth = 0.0f;
	private float m_azimuth = 0.0f;
	/**
	 * This value is far below any clino precision. Every dip test draws the horizontal symbols
	 * until a reading arrives, and the first reading always differs by more than the plane
	 * precision, so it is stored.
	 */
	private float m_dip = Integer.MIN_VALUE;
	private float m_plungeAzimuth = 0.0f;
	private float m_plunge = 0.0f;

	private int m_iBearing = 0;
	private int m_iHeading = -1;
	
	/**
	 * Dips below this many degrees count as horizontal, and horizontal planes are reported with
	 * direction 0. Local azimuths this close to 90 or 270 draw both lineation pointers.
	 */
	private float m_clinoPrecision = 2.5f;
	private float m_compassScale = 1.0f;
	private float m_compassX = 0.0f;
	private float m_compassY = 0.0f;
	
	private int m_compassAlpha;
	private int m_clinoAlpha;
	
	private float m_clinoScale = 1.0f;
	private float m_clinoX = 0.0f;
	private float m_clinoY = 0.0f;
	
	private float m_bearingTextScale = 1.0f;
	private float m_bearingTextX;
	private float m_bearingTextY;
	private float m_smallTextScale;
	
	private float m_smallDegreeWidth = 0.0f;
	private float m_bearingWidth = 0.0f;
	private Matrix m_clinoMatrix = new Matrix();
			
	private PointF m_bearingTextPos;
	private PointF m_bearingThumbTextPos;
	
	private PointF m_leftThumbCenter;
	private float m_leftThumbX;
	private float m_leftThumbY;
	
	private PointF m_rightThumbCenter;
	private float m_rightThumbX;
	private float m_rightThumbY;
	private float m_thumbScale;
	private boolean m_drawThumb = true;
	
	private float m_symbolThumbScale;
	private float m_symbolThumbStrokeWidth;
	private float m_symbolScale = 1.0f;
	private float m_symbolStroke;
	private float m_symbolStrokeWidth;
	private float m_symbolX;
	private float m_symbolY;
	
	// line symbol
	private float m_symbolRadius1;
	private float m_symbolRadius2;
	private float m_symbolThumbRadius1;
	private float m_symbolThumbRadius2;
	
	// bitmaps and lines to draw
	private float[] m_compassThumbLines;
	private Bitmap m_clinoThumb;
	private Bitmap m_clinoInstrument;	
	private float[] m_instrumentLines;
	
	// helpers and listeners
	private ArrayList<OnModeChangedListener> m_modeChangedListeners;
	private ArrayList<OnClinoChangedListener> m_clinoChangedListeners;
	private ArrayList<MeasureEventListener> m_measureEventListeners;
	
	private OrientationListener m_orientationListener;
	private OnNorthChangedListener m_northListener;
	private OnBearingChangedListener m_bearingListener;
	private OnPlaneChangedListener m_planeListener;
	
	/**
	 * Set when a clino touch is released and cleared by a tap or resume(). While set, sensor
	 * updates are dropped and symbols are drawn black.
	 */
	private boolean m_isPaused = false;
			
	/**
	 * Constructor that is called when inflating a view from XML. This is 
	 * called when a view is being constructed from an XML file, supplying 
	 * attributes that were specified in the XML file.
	 * 
	 * @param context The Context the view is running in, through which it can 
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a reference to
	 * a style resource that supplies default values for the view. 
	 * Can be 0 to not look for defaults.
	 * 
	 * @see OrientationListener
	 * @see OnNorthChangedListener
	 * @see OnBearingChangedListener
	 */
	public CompassClino(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	/**
	 * Constructor that is called when inflating a view from XML. This is 
	 * called when a view is being constructed from an XML file, supplying 	
	 * attributes that were specified in the XML file. This version uses 
	 * a default style of 0, so the only attribute values applied are those 
	 * in the Context's Theme and the given AttributeSet. 
	 * 
	 * @param context The Context the view is running in, through which it can 
	 * access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * 
	 * @see OrientationListener
	 * @see OnNorthChangedListener
	 * @see OnBearingChangedListener
	 */
	public CompassClino(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context The Context the view is running in, through which it can 
	 * access the current theme, resources, etc.
	 * 
	 * @see OrientationListener
	 * @see OnNorthChangedListener
	 * @see OnBearingChangedListener
	 */
	public CompassClino(Context context) {
		super(context);
		
		init();
	}
	
	/**
	 * Order matters here. The dp and sp sizes feed resetPaints, and buildClinoThumb needs both the
	 * thumbnail size and the paints. Size-dependent parts wait for onSizeChanged.
	 */
	private void init() {
		m_resources = getResources();
		m_shortAnimTime = m_resources.getInteger(android.R.integer.config_shortAnimTime);
		m_mediumAnimTime = m_resources.getInteger(android.R.integer.config_mediumAnimTime);
		
		DisplayMetrics metrics = m_resources.getDisplayMetrics();
		m_64dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0f,
				metrics);
		m_32dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f,
				metrics);
		m_16dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f,
				metrics);
		m_8dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f,
				metrics);
		m_4dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f,
				metrics);
		m_2dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f,
				metrics);
		m_10sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				metrics);
		m_14sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				metrics);
		m_28sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
				metrics);
		// Field initialisers have already set m_mode to COMPASS, so the compass starts opaque and
		// the clino transparent.
		m_compassAlpha = m_mode == Mode.COMPASS ? 255 : 0;
		m_clinoAlpha = m_mode == Mode.COMPASS ? 0 : 255;
		
		// drawing dimensions
		m_thumbDiameter = m_64dp;
		m_thumbRadius = m_thumbDiameter / 2.0f;
		// Leaves room for the 2 px outline stroke inside the thumbnail bitmap.
		m_thumbPaddedRadius = m_thumbRadius - 2.0f;
		m_symbolStrokeWidth = m_4dp;
		m_symbolThumbStrokeWidth = m_2dp;
		// In compass mode the clino symbol sits in the thumbnail, so it starts with the thin
		// thumbnail stroke.
		m_symbolStroke = m_mode == Mode.COMPASS ? m_symbolThumbStrokeWidth : m_symbolStrokeWidth;
		
		resetPaints();
		buildClinoThumb();
		
		// compass listeners
		m_northListener = new OnNorthChangedListener() {
			@Override
			public void onNorthChanged(float azimuth) {
				// The dial turns by minus the azimuth, so its north moves opposite to the device.
				setRotation(-azimuth);
			}
		};
		m_bearingListener = new OnBearingChangedListener() {
			@Override
			public void onBearingChanged(float bearing) {
				setBearing(bearing);
			}
		};
		m_planeListener = new OnPlaneChangedListener() {
			@Override
			public void onPlaneChanged(float bearing, float dip, float localAzimuth,
						float azimuth, float plunge) {
				// While paused, sensor updates are dropped, so the measured plane and lineation
				// stay unchanged on screen and for listeners.
				if (m_isPaused) {
					return;
				}
				// setPlane and setLineation each notify clino listeners when their values move, so
				// one update can produce two callbacks.
				setPlane(bearing, dip);
				setLineation(azimuth, plunge);
				setLocalAzimuth(localAzimuth);
			}
		};
		
		// Width of "000°" as three '0' widths plus '°', used to centre the bearing text. For
		// example, 10 px digits and a 6 px degree sign give 36 px. It stays 0 in the layout
		// editor.
		if (!isInEditMode()) {
			float[] widths = new float[2];
			
			// get the text widths
			m_smallTextPaint.getTextWidths("0°", widths);
			m_smallDegreeWidth = widths[0] * 3 + widths[1];
			
			m_largeTextPaint.getTextWidths("0°", widths);
			m_bearingWidth = widths[0] * 3 + widths[1];
		}
		
		return;
	}
		
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is always square. Its side is the width minus padding, or the height when the
		// width is unspecified or at least as large as a specified height. Both unspecified is
		// rejected. The side is then raised to at least two thumbnail diameters: at density 2,
		// 64dp is 128 px, so at least 256 px.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // subtract out left and right padding
        widthSize -= getPaddingRight();
        widthSize -= getPaddingLeft();
        
        // if widthMode is UNSPECIFIED height equals width
        // but if both are UNSPECIFIED its an illegal state
        if (widthMode == MeasureSpec.UNSPECIFIED && 
        		heightMode == MeasureSpec.UNSPECIFIED) {
        	throw new IllegalArgumentException("CompassClino cannot handle unspecified bounds!");
        } else if (widthMode == MeasureSpec.UNSPECIFIED || 
        		(heightMode != MeasureSpec.UNSPECIFIED && widthSize >= heightSize)) {
        	// height mode specifies bounds
        	widthSize = heightSize;
        }
        
        // require that we are bigger than the thumbnail
        float requiredWidth = m_thumbDiameter * 2;
        if (widthSize < requiredWidth) {
        	widthSize = (int)(requiredWidth + 0.5);
        }
        
        // measured dimension must be a square
        setMeasuredDimension(widthSize, widthSize);
	}
		
	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w != h) {
			Log.w(TAG,"onSizeChanged: " +
					"Width != Height -- Using the smallest value");
			m_diameter = w < h ? w : h;
		} else {
			m_diameter = w;
		}
		// Every drawing size below derives from the diameter, so each size change rebuilds paints,
		// tick lines and the clino bitmap.
		m_radius = m_diameter / 2.0f;
		m_paddedRadius = m_radius - m_4dp;
		
		float rightSide = m_paddedRadius;
		m_rect = new RectF(-rightSide, -rightSide, rightSide, rightSide);
		m_center = new PointF(w/2, h/2);
		
		float shift = m_radius - m_8dp;
		m_arcRect = new RectF(-shift, -shift, shift, shift);
		
		m_leftThumbX = 0.0f;
		m_leftThumbY = h - m_thumbDiameter;
		m_leftThumbCenter =
				new PointF(m_leftThumbX + m_thumbRadius, m_leftThumbY + m_thumbRadius);
		
		m_rightThumbX = w - m_thumbDiameter;
		m_rightThumbY = h - m_thumbDiameter;
		m_rightThumbCenter =
				new PointF(m_rightThumbX + m_thumbRadius, m_rightThumbY + m_thumbRadius);
		
		// Scale that shrinks the full instrument to a thumbnail, for example 128 / 720 ≈ 0.18 for
		// a 720 px view at density 2.
		m_thumbScale = m_thumbDiameter / m_diameter;
		// For a square view m_diameter - m_center.y equals m_center.y, so the bearing baseline
		// sits just below the centre, horizontally centred on the width of "000°".
		m_bearingTextPos = new PointF(m_center.x - (m_bearingWidth / 2),
				m_diameter - m_center.y + (m_largeTextMetrics.descent * m_bearingTextScale));
		m_bearingTextX = m_bearingTextPos.x;
		m_bearingTextY = m_bearingTextPos.y;
		
		m_bearingThumbTextPos = new PointF(m_leftThumbCenter.x - (m_smallDegreeWidth / 2), 
				m_leftThumbCenter.y + m_smallTextMetrics.descent);
		
		m_symbolX = m_center.x;
		m_symbolY = m_center.y;
		m_compassX = m_center.x;
		m_compassY = m_center.y;
		
		// line symbol
		m_symbolRadius1 = m_radius - m_32dp;
		m_symbolRadius2 = m_symbolRadius1 / 4;
		m_symbolThumbRadius1 = m_16dp;
		m_symbolThumbRadius2 = m_symbolThumbRadius1 / 2;
		
		// Scales the clino symbol from full size to thumbnail size; the animations run symbolScale
		// between this and 1.
		m_symbolThumbScale = m_symbolThumbRadius1 / m_symbolRadius1;
		
		// buildClino draws m_instrumentLines, so the lines must be built first.
		resetPaints();
		buildInstrumentLines();
		buildClino();
	}
	
	/**
	 * Generates the lines to draw the instrument background and the
	 * compass thumbnail. Must be called before calling buildClino().
	 */
	private void buildInstrumentLines() {
		// 180 ticks at 2° steps, each four floats (outer x, y, inner x, y) around the origin with
		// 0° along +x: 720 floats. Every 10° tick is 4dp longer.
		int step = 2;
		m_instrumentLines = new float[(360 / step) * 4];
		float radius = m_paddedRadius;
		float ticMinor = radius - m_4dp;
		float ticMajor = ticMinor - m_4dp;
		double ticRadian;
		int count = 0;
		
		for (int i = 0; i < 360; i += step) {
			ticRadian = Math.toRadians(i);
			
			m_instrumentLines[count] = radius * (float) Math.cos(ticRadian);
			m_instrumentLines[count + 1] = radius * (float) Math.sin(ticRadian);
			
			if (i % 10 == 0) {
				m_instrumentLines[count + 2] = ticMajor * (float) Math.cos(ticRadian);
				m_instrumentLines[count + 3] = ticMajor * (float) Math.sin(ticRadian);
			} else {
				m_instrumentLines[count + 2] = ticMinor * (float) Math.cos(ticRadian);
				m_instrumentLines[count + 3] = ticMinor * (float) Math.sin(ticRadian);
			}
			
			// Advances one tick, which is 4 floats only while step is 2.
			count += step * 2;
		}
		
		radius = m_thumbPaddedRadius;
		ticMinor = radius - m_4dp;
		ticMajor = ticMinor - m_4dp;
		
		// Thumbnail ticks every 10°, longer at the quarters. 0° is left to the needle, so of the
		// 144 floats the last 4 stay 0.
		step = 10;
		m_compassThumbLines = new float[(360 / step) * 4];
		count = 0;
		
		// don't start at 0 because we draw the north directional
		for (int i = 0; i < 360; i += step) {
			if (i != 0) {
				ticRadian = Math.toRadians(i);
				
				m_compassThumbLines[count] = radius * (float) Math.cos(ticRadian);
				m_compassThumbLines[count + 1] = radius * (float) Math.sin(ticRadian);
				
				if (i % 90 == 0) {
					m_compassThumbLines[count + 2] = ticMajor * (float) Math.cos(ticRadian);
					m_compassThumbLines[count + 3] = ticMajor * (float) Math.sin(ticRadian);
				} else {
					m_compassThumbLines[count + 2] = ticMinor * (float) Math.cos(ticRadian);
					m_compassThumbLines[count + 3] = ticMinor * (float) Math.sin(ticRadian);
				}
				
				count += 4;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// During a transition both instruments are drawn. The one shrinking into a thumbnail is
		// drawn last so it stays on top: the clino when going to compass, the compass when going
		// to clino. m_mode changes only when the move ends, so the fade phases before and after
		// use the plain branch.
		switch (m_animationStatus) {
		case ToCompassMode:
			onDrawCompass(canvas);
			onDrawClino(canvas);
			break;
		case ToClinoMode:
			onDrawClino(canvas);
			onDrawCompass(canvas);
			break;
		default:
			switch(m_mode) {
			case CLINO:
				onDrawClino(canvas);
				if (m_drawThumb) {
					onDrawCompassThumb(canvas);
				}
				break;
			case COMPASS:
			default:
				onDrawCompass(canvas);
				if (m_drawThumb) {
					onDrawClinoThumb(canvas);
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Draws the compass with its ordinals and the bearing text.
	 */
	protected void onDrawCompass(Canvas canvas) {
		// onDrawCompassInstrument recreates the paints, so the alphas must be set after it.
		onDrawCompassInstrument(canvas);
		
		setPaintAlphas(m_compassAlpha);
		
		if (m_heading >= 0.0f) {
			onDrawCompassHeading(canvas);
		}
		
		// The lubber line at the top is fixed and never turns. The thin line down to 32dp above
		// the centre appears only while a heading is fixed.
		PointF start = new PointF(m_center.x, m_center.y - m_radius);
		PointF end = new PointF(m_center.x, m_center.y - m_radius + m_16dp);
		PointF chisel = new PointF(m_center.x, m_center.y - m_32dp);
		float radian;
		
		m_blackPaint.setStrokeWidth(5.0f);
		canvas.drawLine(start.x, start.y, end.x, end.y, m_blackPaint);
		m_blackPaint.setStrokeWidth(2.0f);
		
		if (m_heading >= 0.0f) {
			canvas.drawLine(end.x, end.y, chisel.x, chisel.y,
					m_thinPaint);
		}
		
		float radius = m_radius - m_32dp;
		float offset = m_smallTextMetrics.descent;
		// Cardinal letters sit 32dp inside the rim at rotation -90, 0, 90 and 180 degrees, so with
		// no rotation N is at the top. Adding the descent lowers each letter toward its point.
		radian = (float) Math.toRadians(m_rotation - 90.0f);
		PointF up = new PointF(m_center.x + radius * (float) Math.cos(radian),
				m_center.y + radius * (float) Math.sin(radian) + offset);
		
		radian = (float) Math.toRadians(m_rotation);
		PointF right = new PointF(m_center.x + radius * (float) Math.cos(radian),
				m_center.y + radius * (float) Math.sin(radian) + offset);
		
		radian = (float) Math.toRadians(m_rotation + 90.0f);
		PointF down = new PointF(m_center.x + radius * (float) Math.cos(radian),
				m_center.y + radius * (float) Math.sin(radian) + offset);
		
		radian = (float) Math.toRadians(m_rotation + 180.0f);
		PointF left = new PointF(m_center.x + radius * (float) Math.cos(radian),
				m_center.y + radius * (float) Math.sin(radian) + offset);
		
		m_smallTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		canvas.drawText("N", up.x, up.y, m_smallTextPaint);
		canvas.drawText("E", right.x, right.y, m_smallTextPaint);
		canvas.drawText("S", down.x, down.y, m_smallTextPaint);
		canvas.drawText("W", left.x, left.y, m_smallTextPaint);
		
		String text = BEARING.format(m_iBearing);
		m_largeTextPaint.setTextAlign(Paint.Align.LEFT);
		m_largeTextPaint.setAlpha(255);
		// Text size follows m_bearingTextScale, so the bearing shrinks into the thumbnail position
		// during transitions.
		m_largeTextPaint.setTextSize(m_28sp * m_bearingTextScale);
		canvas.drawText(text, m_bearingTextX, m_bearingTextY, m_largeTextPaint);
		m_smallTextPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(m_ordinal, m_center.x + (m_bearingWidth / 3), m_center.y +
				m_largeTextMetrics.descent, m_smallTextPaint);
		// Other draws assume centred, regular small text, so both are restored.
		m_smallTextPaint.setTextAlign(Paint.Align.CENTER);
		m_smallTextPaint.setTypeface(Typeface.DEFAULT);
	}
	
	/**
	 * Draws the fixed heading and the range between the heading
	 * and the current bearing.
	 */
	private void onDrawCompassHeading(Canvas canvas) {
		canvas.save();
		canvas.translate(m_center.x, m_center.y);
		canvas.rotate(CANVAS_ROTATION_CORRECTION);
		
		// Canvas angle 0 is at the top here because of the -90 turn, and rotation + heading is
		// where the heading mark sits. Java % keeps the sign, and below -180 a turn is added, so
		// start stays within [-180, 360) and the arc takes the short way. Above 180 the arc runs
		// clockwise from start back to the top. Otherwise it runs from the top with sweep = start,
		// and a negative start draws counter-clockwise. Examples: rotation -10 and heading 300
		// give start 290, sweep 70; rotation -100 and heading 30 give start 0, sweep -70;
		// rotation -300 and heading 30 give start 0, sweep 90.
		float start = m_rotation + m_heading;
		start = start % 360;
		if (start < -180) start += 360;
		float sweep;
		
		// correct for ccw versus cw offset
		if (start > 180) {
			sweep = 360 - start;
		} else {
			sweep = start;
			start = 0;
		}
		
		m_redPaint.setStyle(Paint.Style.STROKE);
		m_redPaint.setStrokeWidth(m_8dp + m_2dp);
		canvas.drawArc(m_arcRect, start, sweep, false, m_redPaint);
		m_redPaint.setStyle(Paint.Style.FILL);
		
		m_whitePaint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(m_rect, start, sweep, false, m_whitePaint);
		
		canvas.save();
		canvas.rotate(m_rotation);
		
		int offset;
		int end;
		int start2 = 0;
		int end2 = 0;
		boolean twoCalls = false;
		
		// each line takes 4 floats per 2 degrees, so the offset into the
		// lines is twice the (even) angle
		if (m_heading < m_bearing) {
			if (Math.abs(m_bearing - m_heading) < 180.0f) {
				// Tick k, at 2k degrees, starts at float index 4k. An even angle a therefore
				// starts at index 2a, and a span of s even degrees needs 2s floats. Doubling keeps
				// offset and count multiples of 4, as drawLines expects. Adding the angle % 2
				// pushes an odd whole angle up to the next even tick. Example: heading 30 and
				// bearing 75 give offset 60 and count (45 + 1) * 2 = 92 floats, the 23 ticks from
				// 30° through 74°.
				offset = (int) ((int) m_heading + m_heading % 2);
				offset = offset * 2;
				end = (int) (m_bearing - m_heading);
				end = end + (end % 2);
				end = end * 2;
			} else {
				// Here the short way crosses north. The offset works out to the bearing, so the
				// first call draws from the bearing to 360° and the second from 0° to the heading.
				offset = (int) (m_heading + (m_bearing - m_heading)) % 360;
				offset = (offset + (offset % 2)) * 2;
				end = m_instrumentLines.length - offset;
				
				// draw remaining lines from north to the heading
				end2 = (int) m_heading;
				end2 = end2 + (end2 % 2);
				end2 = end2 * 2;
				
				start2 = 0;
				twoCalls = true;
			}
		} else {
			if (m_heading - m_bearing < 180.0f) {
				offset = (int) ((int) m_bearing + m_bearing % 2);
				offset = offset * 2;
				end = (int) (m_heading - m_bearing);
				end = end + (end % 2);
				end = end * 2;
			} else {
				// Mirror case: from the heading to 360°, then from 0° to the bearing.
				offset = (int) m_heading;
				offset = offset + (offset % 2);
				offset = offset * 2;
				end = m_instrumentLines.length - offset;
				
				// draw remaining lines from north to the bearing
				end2 = (int) m_bearing;
				end2 = end2 + end2 % 2;
				end2 = end2 * 2;
				
				start2 = 0;
				twoCalls = true;
			}
		}
		
		// These ticks are drawn in the same -90 plus m_rotation frame as the instrument, so they
		// cover the black ticks exactly.
		canvas.drawLines(m_instrumentLines, offset, end, m_whitePaint);
		if (twoCalls) {
			canvas.drawLines(m_instrumentLines, start2, end2, m_whitePaint);
		}
		m_whitePaint.setStyle(Paint.Style.FILL);
		
		canvas.restore();
		
		// The heading mark uses the arc's angle in the -90 frame that is still active: a thick
		// stub at the rim and a thin line in to 32dp from the centre.
		float radian = (float) Math.toRadians(m_rotation + m_heading);
		PointF a = new PointF(m_radius * (float) Math.cos(radian),
				m_radius * (float) Math.sin(radian));
		PointF b = new PointF((m_radius - m_16dp) * (float) Math.cos(radian),
				(m_radius - m_16dp) * (float) Math.sin(radian));
		PointF c = new PointF(m_32dp * (float) Math.cos(radian),
				m_32dp * (float) Math.sin(radian));
		
		m_thinPaint.setStrokeWidth(5.0f);
		canvas.drawLine(a.x,a.y,b.x,b.y,m_thinPaint);
		m_thinPaint.setStrokeWidth(1.0f);
		canvas.drawLine(b.x,b.y,c.x,c.y,m_thinPaint);
		
		canvas.restore();
		
		// draw heading 
		PointF center = new PointF(m_center.x, m_center.y - m_16dp - m_2dp);
		// The heading label is grey, and the paint is set back to black at the compass alpha
		// afterwards because onDrawCompass keeps drawing with it.
		m_smallTextPaint.setColor(Color.GRAY);
		m_smallTextPaint.setAlpha(m_compassAlpha);
		canvas.drawText(BEARING.format(m_iHeading), center.x, center.y, m_smallTextPaint);
		m_smallTextPaint.setColor(Color.BLACK);
		m_smallTextPaint.setAlpha(m_compassAlpha);
	}
	
	/**
	 * Draws the compass thumbnail and the bearing text beside it.
	 */
	protected void onDrawCompassThumb(Canvas canvas) {
		// Fresh paints keep the thumbnail fully opaque whatever the compass alpha.
		resetPaints();
		canvas.save();
		canvas.translate(m_leftThumbCenter.x, m_leftThumbCenter.y);
		canvas.rotate(m_rotation + CANVAS_ROTATION_CORRECTION);
		
		canvas.drawCircle(0, 0, m_thumbPaddedRadius, m_whitePaint);
		canvas.drawCircle(0, 0, m_thumbPaddedRadius, m_blackPaint);
		canvas.drawLines(m_compassThumbLines, m_blackPaint);
		
		// draw needle
		float radius = m_thumbPaddedRadius - m_8dp;
		PointF tip = new PointF(m_thumbPaddedRadius, 0);
		PointF left = new PointF(radius, -m_4dp);
		PointF right = new PointF(radius, m_4dp);
		
		Path path = new Path();
		path.moveTo(tip.x, tip.y);
		path.lineTo(left.x, left.y);
		path.lineTo(right.x, right.y);
		path.lineTo(tip.x, tip.y);
		canvas.drawPath(path, m_redPaint);
		
		canvas.restore();
		
		// draw bearing text
		String text = BEARING.format(m_iBearing);
		m_smallTextPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, m_bearingThumbTextPos.x, m_bearingThumbTextPos.y,
				m_smallTextPaint);
		m_smallTextPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Draws the clino background and the current plane or lineation.
	 */
	protected void onDrawClino(Canvas canvas) {
		setPaintAlphas(m_clinoAlpha);
		
		// draw circular background 
		m_clinoMatrix.reset();
		// Scale first, then translate, so m_clinoX/Y place the scaled bitmap's top-left corner.
		m_clinoMatrix.postScale(m_clinoScale, m_clinoScale);
		m_clinoMatrix.postTranslate(m_clinoX, m_clinoY);
		canvas.drawBitmap(m_clinoInstrument, m_clinoMatrix,null);
		
		// attitude data
		switch(m_clinoMode) {
		case LINEATION:
			onDrawLineation(canvas);
			break;
		case PLANE:
		default:
			onDrawPlane(canvas);
			break;
		}
	}
	
	/**
	 * Draws the lineation symbol.
	 */
	private void onDrawLineation(Canvas canvas) {
		canvas.save();
		canvas.translate(m_symbolX, m_symbolY);
		
		// Paused symbols are drawn black, and the colour goes back to green at the end.
		if (m_isPaused) {
			m_greenPaint.setColor(Color.BLACK);
		}
		
		m_greenPaint.setStrokeWidth(m_symbolStroke);
		m_greenPaint.setAlpha(255);
		
		float radius1 = m_symbolRadius1 * m_symbolScale;
		float radius2 = m_symbolRadius2 * m_symbolScale;
		
		canvas.drawLine(0,-radius1, 0, radius1, m_greenPaint);
		Path path = new Path();
		
		// near horizontal, or nearly along the local 90/270 axis, both pointers are drawn
		float diff1 = Math.abs(90.0f - m_localAzimuth);
		float diff2 = Math.abs(270.0f - m_localAzimuth);
		// Outside the degenerate cases, the lower pointer covers local azimuths in (90, 270] and
		// the upper one covers the rest, so exactly one is drawn.
		boolean degenerate = (m_dip < m_clinoPrecision || 
				diff1 < m_clinoPrecision || diff2 < m_clinoPrecision);
		
		if (degenerate || (90.0f < m_localAzimuth && m_localAzimuth <= 270.0f)) {
			// draw lower pointer
			path.moveTo(0, radius1 - radius2);
			path.lineTo(radius2/2, radius1 - radius2);
			path.lineTo(0, radius1);
			path.lineTo(-radius2/2, radius1 - radius2);
			path.lineTo(0, radius1 - radius2);
		}
		
		canvas.drawPath(path, m_greenPaint);
		path.reset();
		
		if (degenerate || m_localAzimuth <= 90.0f || 270.0f < m_localAzimuth) {
			// draw upper pointer
			path.moveTo(0, -radius1 + radius2);
			path.lineTo(radius2/2, -radius1 + radius2);
			path.lineTo(0, -radius1);
			path.lineTo(-radius2/2, -radius1 + radius2);
			path.lineTo(0, -radius1 + radius2);
		}
		
		canvas.drawPath(path, m_greenPaint);
		
		// draw notched/tick lines
		if (m_dip < m_clinoPrecision) {
			// A horizontal lineation gets a cross turned with the compass. Otherwise two ticks are
			// turned by the local azimuth. Tick lengths ignore symbolScale.
			canvas.rotate(m_rotation);
			
			// draw reference ordinals
			canvas.drawLine(-m_symbolRadius1, 0, -m_16dp, 0, m_thinPaint);
			canvas.drawLine(m_symbolRadius1, 0, m_16dp, 0, m_thinPaint);
			canvas.drawLine(0, -m_symbolRadius1, 0, -m_16dp, m_thinPaint);
			canvas.drawLine(0, m_symbolRadius1, 0, m_16dp, m_thinPaint);
		} else {
			canvas.rotate(m_localAzimuth);
			
			// draw reference ordinals
			canvas.drawLine(-m_symbolRadius1, 0, -m_16dp, 0, m_thinPaint);
			canvas.drawLine(m_symbolRadius1, 0, m_16dp, 0, m_thinPaint);
		}
		
		m_greenPaint.setColor(Color.GREEN);
		
		canvas.restore();
	}
	
	/**
	 * Draws the plane symbol.
	 */
	private void onDrawPlane(Canvas canvas) {
		canvas.save();
		canvas.translate(m_symbolX, m_symbolY);
		
		m_redPaint.setStyle(Paint.Style.STROKE);
		m_redPaint.setStrokeWidth(m_symbolStroke);
		
		if (m_isPaused) {
			m_redPaint.setColor(Color.BLACK);
		}
		
		m_redPaint.setAlpha(255);
		// A horizontal plane shows a cross turned with the compass instead of a strike and dip.
		if (m_dip < m_clinoPrecision) {
			// draw notched/tick lines
			canvas.rotate(m_rotation);
			
			// draw reference ordinals
			float radius = m_symbolRadius1 * m_symbolScale;
			canvas.drawLine(0, radius, 0, -radius, m_redPaint);
			canvas.drawLine(-radius, 0, radius, 0, m_redPaint);
		} else {
			canvas.rotate(m_localAzimuth);
			
			// draw cyclographic trace
			onDrawCyclographicTrace(canvas);
			
			// draw dip
			if (m_dip > 90.0f - m_clinoPrecision) {
				// Within the precision of vertical, the dip mark runs through the centre both
				// ways. Otherwise a half-length mark points up, along negative y before rotation,
				// toward the dip direction.
				canvas.drawLine(0, m_symbolRadius2 * m_symbolScale, 0, 
						-m_symbolRadius2 * m_symbolScale, m_redPaint);
			} else {
				// draw dip direction
				canvas.drawLine(0, 0, 0, -m_symbolRadius2 * m_symbolScale, m_redPaint);
			}
			
			// draw strike line
			canvas.drawLine(-m_symbolRadius1 * m_symbolScale, 0, 
					m_symbolRadius1 * m_symbolScale, 0, m_redPaint);
		}
		
		m_redPaint.setColor(Color.RED);
		m_redPaint.setStyle(Paint.Style.FILL);
		
		canvas.restore();
	}
	
	/**
	 * Draws the cyclographic trace of the plane and, in plane mode, its pole.
	 */
	private void onDrawCyclographicTrace(Canvas canvas) {
		// The trace is computed for a plane dipping toward a fixed azimuth of 90, and the canvas
		// is already turned by the local azimuth. Pitches 0 to 180 in 5° steps give 36 segments.
		// Pitch 0 and 180 land on opposite points of the rim because plunge 0 maps to the full
		// padded radius.
		float[] result1;
		float[] result2;
		PointF point1;
		PointF point2;
		
		// draw cyclographic trace every 5 degrees rotated by local azimuth
		for (int i = 0; i <= 175; i += 5) {
			// plot point based on beginning angle relative to horizontal plane
			result1 = convertToPlungeAzimuth(90.0f, m_dip, i);
			point1 = dipDirection(result1[0], result1[1]);
			
			// plot point based on ending angle relative to horizontal plane
			result2 = convertToPlungeAzimuth(90.0f, m_dip, i + 5);
			point2 = dipDirection(result2[0], result2[1]);
			
			// draw trace element
			canvas.drawLine(point1.x, point1.y, point2.x, point2.y, m_thinPaint);
		}
		
		if (m_clinoMode == ClinoMode.PLANE) {
			// The pole is the plane's normal, plunging 90 - dip opposite the dip direction, on the
			// selected projection like the trace. Dip 0 puts it at the centre, dip 90 at the rim.
			float length = m_projection == StereographicProjection.SCHMIDT_EQUAL_AREA ?
					equalAreaRadius(90.0f - m_dip) : equalAngleRadius(90.0f - m_dip);
			// draw pole
			canvas.drawLine(0, length - m_4dp, 0, length + m_4dp, m_thinPaint);
			canvas.drawLine(m_4dp, length, -m_4dp, length, m_thinPaint);
		}
	}
	
	/**
	 * Maps a plunge direction and plunge to a point: the projected radius is placed on +x and
	 * turned by direction + 180 degrees.
	 */
	private PointF dipDirection(float dipDirection, float dip) {
		Matrix matrix = new Matrix();
		matrix.setRotate(dipDirection + 180.0f); // rotate by dip direction
		
		// plot point on the selected projection
		float[] post = new float[2];
		post[0] = m_projection == StereographicProjection.SCHMIDT_EQUAL_AREA ?
				equalAreaRadius(dip) : equalAngleRadius(dip);
		post[1] = 0;
		
		// rotate the point by the dip direction
		matrix.mapPoints(post);
		
		return new PointF(post[0],post[1]);
	}
	
	/**
	 * R·tan(45° − dip/2): dip 0 gives R, dip 90 gives 0, dip 30 gives about 0.577 R.
	 */
	private float equalAngleRadius(float dip) {
		float radian = (float) Math.toRadians(dip);
		return m_paddedRadius * (float) Math.tan(Math.PI / 4.0f - radian / 2.0f);
	}
	
	/**
	 * R·√2·sin(45° − dip/2): dip 0 gives R, dip 90 gives 0, dip 30 gives about 0.707 R.
	 */
	private float equalAreaRadius(float dip) {
		float radian = (float) Math.toRadians(dip);
		return (float) (m_paddedRadius * Math.sqrt(2.0d) * Math.sin(
				Math.PI / 4.0f - radian / 2.0f)
			);
	}
	
	/**
	 * Draws the clino thumbnail with the plane symbol.
	 */
	protected void onDrawClinoThumb(Canvas canvas) {
		// Drawn fully opaque; only the large clino uses m_clinoAlpha.
		setPaintAlphas(255);
		canvas.drawBitmap(m_clinoThumb, m_rightThumbX, m_rightThumbY, null);
		canvas.save();
		canvas.translate(m_rightThumbCenter.x, m_rightThumbCenter.y);
		
		m_redPaint.setStyle(Paint.Style.STROKE);
		m_redPaint.setStrokeWidth(m_symbolStroke);
		
		if (m_isPaused) {
			m_redPaint.setColor(Color.BLACK);
		}
		
		// For a horizontal plane, this vertical line and the strike line below form a cross.
		if (m_dip < m_clinoPrecision) {
			// draw a cross for a horizontal plane
			canvas.rotate(m_rotation);
			canvas.drawLine(0, m_symbolThumbRadius1, 0,
					-m_symbolThumbRadius1, m_redPaint);
		} else {
			// draw dip direction
			canvas.rotate(m_localAzimuth);
			canvas.drawLine(0, 0, 0, -m_symbolThumbRadius2, m_redPaint);
		}
		
		// draw strike line
		canvas.drawLine(-m_symbolThumbRadius1, 0, m_symbolThumbRadius1, 0,
				m_redPaint);
					
		m_redPaint.setColor(Color.RED);
		m_redPaint.setStyle(Paint.Style.FILL);
		
		canvas.restore();
	}
	
	/**
	 * Translate, scale, then rotate. compassX/Y are the dial centre, and the scale shrinks the
	 * dial about that centre during transitions.
	 */
	protected void onDrawCompassInstrument(Canvas canvas) {
		resetPaints();
		canvas.save();
		canvas.translate(m_compassX, m_compassY);
		canvas.scale(m_compassScale, m_compassScale);
		canvas.rotate(m_rotation + CANVAS_ROTATION_CORRECTION);
		
		float radius = m_paddedRadius - m_16dp;
		canvas.drawCircle(0, 0, m_paddedRadius, m_whitePaint);
		canvas.drawCircle(0, 0, m_paddedRadius, m_blackPaint);
		canvas.drawLines(m_instrumentLines, m_blackPaint);
		
		String degree;
		double radian;
		float x;
		float y;
		
		// Labels every 20°, skipping 0 where the needle points. Each is turned by i + 90 so its
		// baseline runs along the circle.
		for (int i = 0; i < 360; i += 20) {
			if (i != 0) {
				radian = Math.toRadians(i);
				x = radius * (float) Math.cos(radian);
				y = radius * (float) Math.sin(radian);
				
				degree = i + "";
				
				canvas.save();
				canvas.translate(x, y);
				canvas.rotate(i + 90);
				canvas.drawText(degree, 0, m_tinyTextMetrics.descent, m_tinyTextPaint);
				canvas.restore();
			}
		}
		
		// draw needle
		PointF top = new PointF(m_paddedRadius, 0);
		PointF left = new PointF(radius, -m_8dp);
		PointF right = new PointF(radius, m_8dp);
		
		Path path = new Path();
		path.moveTo(top.x, top.y);
		path.lineTo(left.x, left.y);
		path.lineTo(right.x, right.y);
		path.lineTo(top.x, top.y);
		canvas.drawPath(path, m_redPaint);
		
		// draw 4 major denomination indicators
		radius = m_radius - m_32dp - m_16dp;
		float[] lines = new float[4 * (360 / 90)];
		int count = 0;
		
		for (int i = 0; i < 360; i += 90) {
			radian = Math.toRadians(i);
			
			lines[count] = radius * (float) Math.cos(radian);
			lines[count + 1] = radius * (float) Math.sin(radian);
			lines[count + 2] = m_32dp * (float) Math.cos(radian);
			lines[count + 3] = m_32dp * (float) Math.sin(radian);
			
			count += 4;
		}
		canvas.drawLines(lines, m_thinPaint);
		
		canvas.restore();
	}
	
	/**
	 * Builds the clino background drawn in clino mode.
	 */
	protected void buildClino() {
		// Prerendered so the large clino is one bitmap draw per frame. It uses the same -90 turn
		// as the compass so the tick pattern matches. It is drawn around m_center, which is the
		// bitmap centre when the view is square.
		resetPaints();
		m_clinoInstrument =
				Bitmap.createBitmap((int)m_diameter,(int)m_diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(m_clinoInstrument);
		
		canvas.save();
		canvas.translate(m_center.x, m_center.y);
		canvas.rotate(CANVAS_ROTATION_CORRECTION);
		canvas.drawCircle(0, 0, m_paddedRadius, m_whitePaint);
		canvas.drawCircle(0, 0, m_paddedRadius, m_blackPaint);
		canvas.drawLines(m_instrumentLines, m_blackPaint);
		canvas.restore();
	}
	
	/**
	 * Builds the clino thumbnail drawn in compass mode.
	 */
	protected void buildClinoThumb() {
		// Built in init from dp sizes, so it does not depend on the view size and is not rebuilt
		// in onSizeChanged.
		m_clinoThumb =
				Bitmap.createBitmap((int)m_thumbDiameter,(int)m_thumbDiameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(m_clinoThumb);
		
		canvas.save();
		canvas.translate(m_thumbRadius, m_thumbRadius);
		buildInstrumentThumb(canvas, Mode.CLINO);
		canvas.restore();
	}
	
	/**
	 * Draws around the origin, so the caller translates first. In CLINO mode all 36 ticks are
	 * short; COMPASS skips 0 and lengthens the quarters.
	 */
	private void buildInstrumentThumb(Canvas canvas, Mode mode) {
		int step = 10;
		float radius = m_thumbPaddedRadius;
		float ticMinor = radius - m_4dp;
		float ticMajor = ticMinor - m_4dp;
		float[] lines = new float[(360 / step) * 4];
		double radian;
		int count = 0;
		
		for (int i = 0; i < 360; i += step) {
			if (mode == Mode.COMPASS && i == 0) {
				// no tick at zero for the compass
			} else {
				radian = Math.toRadians(i);
				
				lines[count] = radius * (float) Math.cos(radian);
				lines[count + 1] = radius * (float) Math.sin(radian);
				
				if (mode == Mode.COMPASS && i % 90 == 0) {
					lines[count + 2] = ticMajor * (float) Math.cos(radian);
					lines[count + 3] = ticMajor * (float) Math.sin(radian);
				} else {
					lines[count + 2] = ticMinor * (float) Math.cos(radian);
					lines[count + 3] = ticMinor * (float) Math.sin(radian);
				}
				
				count += 4;
			}
		}
		
		// draw background screen
		canvas.drawCircle(0, 0, radius, m_whitePaint);
		
		// draw circular outline
		canvas.drawCircle(0, 0, radius, m_blackPaint);
		
		// draw tick lines
		canvas.drawLines(lines, m_blackPaint);
	}
	
	/**
	 * Build new paint objects.
	 */
	private void resetPaints() {
		// Creates new Paint objects, discarding alpha, colour, style and stroke changes from
		// earlier draws; several draws call this first for that reason.
		m_blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_blackPaint.setColor(Color.BLACK);
		m_blackPaint.setStyle(Paint.Style.STROKE);
		m_blackPaint.setStrokeWidth(2.0f);
		m_blackPaint.setAlpha(255);
		
		m_greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_greenPaint.setColor(Color.GREEN);
		m_greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_greenPaint.setAlpha(255);
		
		m_redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_redPaint.setColor(Color.RED);
		m_redPaint.setStyle(Paint.Style.FILL);
		m_redPaint.setAlpha(255);
		
		m_thinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_thinPaint.setColor(Color.GRAY);
		m_thinPaint.setStyle(Paint.Style.STROKE);
		m_thinPaint.setStrokeWidth(1.0f);
		m_thinPaint.setAlpha(255);
		
		m_whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_whitePaint.setColor(Color.WHITE);
		m_whitePaint.setStyle(Paint.Style.FILL);
		m_whitePaint.setStrokeWidth(2.0f);
		m_whitePaint.setAlpha(255);
		
		m_largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_largeTextPaint.setColor(Color.BLACK);
		m_largeTextPaint.setTextSize(m_28sp);
		m_largeTextPaint.setAlpha(255);
		
		m_smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_smallTextPaint.setColor(Color.BLACK);
		m_smallTextPaint.setTextAlign(Align.CENTER);
		m_smallTextPaint.setTextSize(m_14sp);
		m_smallTextPaint.setAlpha(255);
		
		m_tinyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_tinyTextPaint.setColor(Color.GRAY);
		m_tinyTextPaint.setTextAlign(Align.CENTER);
		m_tinyTextPaint.setTextSize(m_10sp);
		m_tinyTextPaint.setAlpha(255);
		
		m_largeTextMetrics = m_largeTextPaint.getFontMetrics();
		m_smallTextMetrics = m_smallTextPaint.getFontMetrics();
		m_tinyTextMetrics = m_tinyTextPaint.getFontMetrics();
		
		// Font metrics scale linearly with text size, so this is the size ratio, for example 14sp
		// / 28sp = 0.5. It is the bearing text scale at the thumbnail position.
		m_smallTextScale = m_smallTextMetrics.top / m_largeTextMetrics.top;
	}
	
	private void setPaintAlphas(int alpha) {
		m_blackPaint.setAlpha(alpha);
		// Green stays opaque for any alpha.
		m_greenPaint.setAlpha(255);
		m_redPaint.setAlpha(alpha);
		m_thinPaint.setAlpha(alpha);
		m_whitePaint.setAlpha(alpha);
		m_largeTextPaint.setAlpha(alpha);
		m_smallTextPaint.setAlpha(alpha);
		m_tinyTextPaint.setAlpha(alpha);		
	}
	
	/**
	 * Returning true from ACTION_DOWN is what makes Android deliver the matching ACTION_UP to this
	 * view. handleActionDown returns true only when the press lands on the instrument and nothing
	 * was just cleared or resumed. A thumbnail tap, a tap that clears the fixed heading, or a tap
	 * that resumes the clino therefore never reaches handleActionUp, so it cannot fix a heading or
	 * pause again. Touches are ignored until an orientation listener is set and while a mode
	 * transition runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		// allow user interaction once orientation sensors are enabled
		if (m_orientationListener != null && m_animation == null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handled = handleActionDown(event);
				break;
			case MotionEvent.ACTION_UP:
				handled = handleActionUp(event);
				break;
			}
		}
		
		return handled;
	}

	/**
	 * Touching the thumbnail toggles the instrument mode. If in
	 * {@link Mode#COMPASS COMPASS} mode, touching the instrument 
	 * clears a fixed compass heading. If in {@link Mode#CLINO CLINO}
	 * mode, touching the instrument resumes a paused instrument.
	 */
	protected boolean handleActionDown(MotionEvent event) {
		boolean handled = false;
		
		if (m_drawThumb && isThumbnailHit(event)) {
			toggleMode();
		} else if (isInstrumentHit(event)) {
			if (m_mode == Mode.COMPASS) {
				// With no heading fixed, claim the touch so its release fixes one. With a heading
				// fixed, clear it and leave the touch unclaimed so the release does nothing.
				if (m_heading < 0.0f) {
					// allow a reset to occur
					handled = true;
				} else {
					// disable heading if enabled
					m_heading = -1.0f;
					
					invalidate();
				}
			} else {
				// A tap on a paused clino resumes it and is not claimed, so lifting the finger
				// does not pause it again. A tap on a running clino is claimed, so the release
				// pauses it.
				if (m_isPaused) {
					m_isPaused = false;
					invalidate();
					notifyMeasureEventListeners();
				} else {
					// allow a reset to occur
					handled = true;
				}
			}
		}
		
		return handled;
	}

	/**
	 * If in {@link Mode#COMPASS COMPASS} mode, releasing the 
	 * instrument will fix the compass heading. If in 
	 * {@link Mode#CLINO CLINO} mode, releasing the instrument 
	 * will pause the instrument.
	 */
	protected boolean handleActionUp(MotionEvent event) {
		// Only reached for presses that handleActionDown claimed. The heading is copied from the
		// last accepted bearing in both float and integer form, so the arc and the heading label
		// match the bearing text at the moment of release.
		if (m_mode == Mode.COMPASS) {
			m_heading = m_bearing;
			m_iHeading = m_iBearing;
			invalidate();
		} else {
			m_isPaused = true;
			invalidate();
			notifyMeasureEventListeners();
		}
		
		return true;
	}
	
	protected boolean isInstrumentHit(final MotionEvent event) {
		// determine if the event was within the instrument circle
		boolean hit;
		
		float x = event.getX() - m_center.x;
		float y = event.getY() - m_center.y;
		
		// hit detection is based on if the touch 
		// lies within the instrument
		double distance = Math.pow(x, 2) + Math.pow(y, 2);
		// Squared distances avoid a square root. The full radius, not the padded one, counts as a
		// hit.
		hit = distance < Math.pow(m_radius, 2) ? true : false;
				
		return hit;
	}
	
	/**
	 * The thumbnail is at the bottom right in compass mode and at
	 * the bottom left in clino mode.
	 */
	protected boolean isThumbnailHit(final MotionEvent event) {
		// determine if the event was within a thumbnail circle
		boolean hit = true;
		
		float x;
		float y;
		double distance;
		
		// In compass mode the clino thumbnail at the bottom right is tested; in clino mode, the
		// compass thumbnail at the bottom left.
		if (m_mode == Mode.COMPASS) {
			// gets the right thumbnail
			x = event.getX() - m_rightThumbCenter.x;
			y = event.getY() - m_rightThumbCenter.y;
			
			// hit detection is based on if the touch
			// lies within the image
			distance = Math.pow(x, 2) + Math.pow(y, 2);
			hit = distance < Math.pow(m_thumbRadius, 2) ? true : false;
		} else {
			// gets the left thumbnail
			x = event.getX() - m_leftThumbCenter.x;
			y = event.getY() - m_leftThumbCenter.y;
			
			// hit detection is based on if the touch
			// lies within the image
			distance = Math.pow(x, 2) + Math.pow(y, 2);
			hit = distance < Math.pow(m_thumbRadius, 2) ? true : false;
		}
		
		return hit;
	}
	
	/**
	 * Use this method to set the instrument mode. 
	 * 
	 * @param mode 			The mode to set the instrument.
	 * 
	 * @see #toggleMode() toggleMode()
	 */
	public void setMode(Mode mode) {
		m_mode = mode;
		
		switch (m_mode) {
		case COMPASS:
			m_compassAlpha = 255;
			m_clinoAlpha = 0;
			break;
		case CLINO:
			m_clinoAlpha = 255;
			m_compassAlpha = 0;
		}
	}
	
	/**
	 * Use this method to toggle the instrument mode. This
	 * method will start an animation to switch from the 
	 * current mode to the next mode.
	 */
	public void toggleMode() {
		if (m_mode == Mode.COMPASS) {
			toClinoMode();
		} else {
			toCompassMode();
		}
	}
	
	private void toCompassMode() {
		// The switch runs in three phases. The clino fades out over the short time, then every
		// position, scale and stroke animates together over the medium time, then the compass
		// fades in. ObjectAnimator finds each property through the public setter of that name
		// ("clinoAlpha" calls setClinoAlpha), so renaming a setter stops that animation. Alpha
		// animators run 0 to 1, and the setters turn that into 0 to 255.
		ObjectAnimator alphaAnim1 = ObjectAnimator
				.ofFloat(this, "clinoAlpha", 1.0f, 0.0f)
				.setDuration(m_shortAnimTime);
		alphaAnim1.setInterpolator(new DecelerateInterpolator());
		ObjectAnimator clinoScale = ObjectAnimator
				.ofFloat(this, "clinoScale", 1.0f, m_thumbScale);
		// Clino X/Y place the bitmap's top-left corner, from 0 to the thumbnail corner. Symbol and
		// compass X/Y are centres.
		ObjectAnimator clinoX = ObjectAnimator
				.ofFloat(this, "clinoX", 0.0f, m_rightThumbX);
		ObjectAnimator clinoY = ObjectAnimator
				.ofFloat(this, "clinoY", 0.0f, m_rightThumbY);
		ObjectAnimator symbolStroke = ObjectAnimator
				.ofFloat(this, "symbolStroke", m_symbolStrokeWidth, m_symbolThumbStrokeWidth);
		ObjectAnimator symbolScale = ObjectAnimator
				.ofFloat(this, "symbolScale", 1.0f, m_symbolThumbScale);
		ObjectAnimator symbolX = ObjectAnimator
				.ofFloat(this, "symbolX", m_center.x, m_rightThumbCenter.x);
		ObjectAnimator symbolY = ObjectAnimator
				.ofFloat(this, "symbolY", m_center.y, m_rightThumbCenter.y);
		ObjectAnimator compassScale = ObjectAnimator
				.ofFloat(this, "compassScale", m_thumbScale, 1.0f);
		ObjectAnimator compassX = ObjectAnimator
				.ofFloat(this, "compassX", m_leftThumbCenter.x, m_center.x);
		ObjectAnimator compassY = ObjectAnimator
				.ofFloat(this, "compassY", m_leftThumbCenter.y, m_center.y);
		ObjectAnimator bearingScale = ObjectAnimator
				.ofFloat(this,"bearingTextScale", m_smallTextScale, 1.0f);
		ObjectAnimator bearingX = ObjectAnimator
				.ofFloat(this, "bearingTextX", m_bearingThumbTextPos.x, m_bearingTextPos.x);
		ObjectAnimator bearingY = ObjectAnimator
				.ofFloat(this, "bearingTextY", m_bearingThumbTextPos.y, m_bearingTextPos.y);
		ObjectAnimator alphaAnim2 = ObjectAnimator
				.ofFloat(this, "compassAlpha",0.0f, 1.0f)
				.setDuration(m_shortAnimTime);
		alphaAnim2.setInterpolator(new AccelerateInterpolator());
		
		AnimatorSet animation = new AnimatorSet();
		animation.play(compassScale)
				.with(compassX)
				.with(compassY)
				.with(bearingScale)
				.with(bearingX)
				.with(bearingY)
				.with(clinoScale)
				.with(clinoX)
				.with(clinoY)
				.with(symbolStroke)
				.with(symbolScale)
				.with(symbolX)
				.with(symbolY);
		
		animation.setDuration(m_mediumAnimTime);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Listeners hear the new mode when the move starts, but m_mode changes only when
				// it ends. onDraw relies on m_animationStatus in between.
				m_animationStatus = AnimationStatus.ToCompassMode;
				notifyModeListeners(Mode.COMPASS);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				m_mode = Mode.COMPASS;
				m_animationStatus = AnimationStatus.NotAnimating;
			}
		});
		
		AnimatorSet fadeOutThenMove = new AnimatorSet();
		fadeOutThenMove.play(alphaAnim1)
				.before(animation);
		
		m_animation = new AnimatorSet();
		m_animation.play(fadeOutThenMove)
				.before(alphaAnim2);
		m_animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing m_animation re-enables touches; onTouchEvent ignores them while it is
				// set.
				m_animation = null;
			}
		});
		
		m_animation.start();
		
		return;
	}
	
	private void toClinoMode() {
		// Mirror of toCompassMode: the compass fades out, everything moves, then the clino fades
		// in.
		ObjectAnimator alphaAnim1 = ObjectAnimator
				.ofFloat(this, "compassAlpha", 1.0f, 0.0f)
				.setDuration(m_shortAnimTime);
		alphaAnim1.setInterpolator(new DecelerateInterpolator());
		ObjectAnimator compassScale = ObjectAnimator
				.ofFloat(this, "compassScale", 1.0f, m_thumbScale);
		ObjectAnimator compassX = ObjectAnimator
				.ofFloat(this, "compassX", m_center.x, m_leftThumbCenter.x);
		ObjectAnimator compassY = ObjectAnimator
				.ofFloat(this, "compassY", m_center.y, m_leftThumbCenter.y);
		ObjectAnimator bearingScale = ObjectAnimator
				.ofFloat(this,"bearingTextScale", 1.0f, m_smallTextScale);
		ObjectAnimator bearingX = ObjectAnimator
				.ofFloat(this, "bearingTextX", m_bearingTextPos.x, m_bearingThumbTextPos.x);
		ObjectAnimator bearingY = ObjectAnimator
				.ofFloat(this, "bearingTextY", m_bearingTextPos.y, m_bearingThumbTextPos.y);
		ObjectAnimator alphaAnim2 = ObjectAnimator
				.ofFloat(this, "clinoAlpha", 0.0f, 1.0f)
				.setDuration(m_shortAnimTime);
		alphaAnim2.setInterpolator(new AccelerateInterpolator());
		ObjectAnimator clinoScale = ObjectAnimator
				.ofFloat(this, "clinoScale", m_thumbScale, 1.0f);
		ObjectAnimator clinoX = ObjectAnimator
				.ofFloat(this, "clinoX", m_rightThumbX, 0.0f);
		ObjectAnimator clinoY = ObjectAnimator
				.ofFloat(this, "clinoY", m_rightThumbY, 0.0f);
		ObjectAnimator symbolStroke = ObjectAnimator
				.ofFloat(this, "symbolStroke", m_symbolThumbStrokeWidth, m_symbolStrokeWidth);
		ObjectAnimator symbolScale = ObjectAnimator
				.ofFloat(this, "symbolScale", m_symbolThumbScale, 1.0f);
		ObjectAnimator symbolX = ObjectAnimator
				.ofFloat(this, "symbolX", m_rightThumbCenter.x, m_center.x);
		ObjectAnimator symbolY = ObjectAnimator
				.ofFloat(this, "symbolY", m_rightThumbCenter.y, m_center.y);
		
		AnimatorSet animation = new AnimatorSet();
		animation.play(compassScale)
				.with(compassX)
				.with(compassY)
				.with(bearingScale)
				.with(bearingX)
				.with(bearingY)
				.with(clinoScale)
				.with(clinoX)
				.with(clinoY)
				.with(symbolStroke)
				.with(symbolScale)
				.with(symbolX)
				.with(symbolY);
		
		animation.setDuration(m_mediumAnimTime);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				m_animationStatus = AnimationStatus.ToClinoMode;
				notifyModeListeners(Mode.CLINO);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				m_mode = Mode.CLINO;
				m_animationStatus = AnimationStatus.NotAnimating;
			}
		});
		
		AnimatorSet fadeOutThenMove = new AnimatorSet();
		fadeOutThenMove.play(alphaAnim1).before(animation);
		
		m_animation = new AnimatorSet();
		m_animation.play(fadeOutThenMove).before(alphaAnim2);
		m_animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				m_animation = null;
			}
		});
		
		m_animation.start();
		
		return;
	}
	
	/**
	 * Clears the paused state of the instrument.
	 */
	public void resume() {
		// disable the paused flag
		if (m_isPaused) {
			m_isPaused = false;
		}
	}
	
	/**
	 * Sets the bearing for the compass.
	 * 
	 * @param azimuth
	 */
	public void setBearing(float azimuth) {
		// Java % keeps the sign, so 370 becomes 10, but -10 stays -10 and falls in the N sector.
		// Sectors are 45° wide around each point with inclusive upper bounds: 22.5 is N, 22.6 is
		// NE. A changed value is drawn at once, even when the dial does not turn.
		if (m_bearing != azimuth) {
			m_bearing = azimuth % 360;
			m_iBearing = (int) m_bearing;
			m_iBearing = m_iBearing % 360;
			
			if (m_bearing <= 22.5) {
				// ordinal north
				m_ordinal = "N";
			} else if (m_bearing <= 67.5) {
				// ordinal northeast
				m_ordinal = "NE";
			} else if (m_bearing <= 112.5) {
				// ordinal east
				m_ordinal = "E";
			} else if (m_bearing <= 157.5) {
				// ordinal southeast
				m_ordinal = "SE";
			} else if (m_bearing <= 202.5) {
				// ordinal south
				m_ordinal = "S";
			} else if (m_bearing <= 247.5) {
				// ordinal southwest
				m_ordinal = "SW";
			} else if (m_bearing <= 292.5) {
				// ordinal west
				m_ordinal = "W";
			} else if (m_bearing <= 337.5) {
				// ordinal northwest
				m_ordinal = "NW";
			} else {
				// ordinal north again
				m_ordinal = "N";
			}
			invalidate();
		}
	}
	
	/**
	 * @hide
	 * 
	 * @param scale
	 */
	public void setBearingTextScale(float scale) {
		// Animation target only. It does not invalidate; the setters animated alongside it do.
		m_bearingTextScale = scale;
	}
	
	/**
	 * @hide
	 * 
	 * @param x
	 */
	public void setBearingTextX(float x) {
		m_bearingTextX = x;
	}
	
	/**
	 * @hide
	 * 
	 * @param y
	 */
	public void setBearingTextY(float y) {
		m_bearingTextY = y;
	}
	
	/**
	 * @hide
	 * @param alpha
	 */
	public void setClinoAlpha(float alpha) {
		if (m_clinoAlpha != alpha) {
			// Takes a fraction 0 to 1 from the animator and stores 0 to 255: 0.5 gives 127.
			m_clinoAlpha = (int)(255 * alpha);
			
			invalidate();
		}
	}
	
	/**
	 * Set the {@link ClinoMode ClinoMode} to either 
	 * {@link ClinoMode#PLANE PLANE} mode or
	 * {@link ClinoMode#LINEATION LINEATION} mode.
	 * 
	 * @param mode			The desired {@link ClinoMode ClinoMode}.
	 */
	public void setClinoMode(ClinoMode mode) {
		if (m_clinoMode != mode) {
			m_clinoMode = mode;
			invalidate();
		}
	}
	
	/**
	 * Sets the scale factor to scale the clino, or
	 * the clino thumbnail.
	 * 
	 * @param scale			The desired scale factor.
	 */
	public void setClinoScale(float scale) {
		if (m_clinoScale != scale) {
			m_clinoScale = scale;
			
			invalidate();
		}
	}
	
	/**
	 * @hide
	 * @param x
	 */
	public void setClinoX(float x) {
		if (m_clinoX != x) {
			m_clinoX = x;
			
			invalidate();
		}
	}
	
	/**
	 * @hide
	 * @param y
	 */
	public void setClinoY(float y) {
		if (m_clinoY != y) {
			m_clinoY = y;
						
			invalidate();	
		}
	}
	
	/**
	 * @hide
	 * 
	 * @param alpha
	 */
	public void setCompassAlpha(float alpha) {
		if (m_compassAlpha != alpha) {
			// Same 0 to 1 into 0 to 255 conversion as setClinoAlpha.
			m_compassAlpha = (int)(255 * alpha);
			
			invalidate();
		}
	}
	
	/**
	 * @hide
	 * 
	 * @param scale
	 */
	public void setCompassScale(float scale) {
		if (m_compassScale != scale) {
			m_compassScale = scale;
			
			invalidate();
		}
	}
	
	/**
	 * @hide
	 * 
	 * @param x
	 */
	public void setCompassX(float x) {
		if (m_compassX != x) {
			m_compassX = x;
			
			invalidate();
		}
	}
	
	/**
	 * @hide
	 * 
	 * @param y
	 */
	public void setCompassY(float y) {
		if (m_compassY != y) {
			m_compassY = y;
			
			invalidate();
		}
	}
	
	/**
	 * Sets the instrument dip in degrees.
	 * 
	 * @param dip				The dip in degrees.
	 */
	public void setDip(float dip) {
		if (m_dip != dip) {
			// Same rule as setRotation, with the plane precision.
			if (Math.abs(m_dip - dip) > m_mode.planePrecision()) {
				m_dip = dip;
				
				invalidate();
			}
		}
	}
	
	/**
	 * Sets the plunge azimuth and plunge.
	 * 
	 * @param azimuth			The plunge azimuth in degrees.
	 * @param plunge			The plunge in degrees.
	 */
	public void setLineation(float azimuth, float plunge) {
		// Each component is accepted only when it moves by more than the plane precision from its
		// last accepted value. Listeners get a single callback if either component moved.
		boolean changed = false;
		
		if (m_plungeAzimuth != azimuth) {
			if (Math.abs(m_plungeAzimuth - azimuth) > m_mode.planePrecision()) {
				m_plungeAzimuth = azimuth;
				
				changed = true;
			}
		}
		
		if (m_plunge != plunge) {
			if (Math.abs(m_plunge - plunge) > m_mode.planePrecision()) {
				m_plunge = plunge;
				
				changed = true;
			}
		}
		
		if (changed) {
			notifyClinoListeners();
			invalidate();
		}
	}
	
	/**
	 * Sets the plane azimuth and dip.
	 * 
	 * @param azimuth			The azimuth in degrees.
	 * @param dip				The dip in degrees.
	 */
	public void setPlane(final float azimuth, final float dip) {
		boolean changed = false;
		
		if (m_azimuth != azimuth) {
			if (Math.abs(m_azimuth - azimuth) > m_mode.planePrecision()) {
				m_azimuth = azimuth;
				
				changed = true;
			}
		}
		
		if (m_dip != dip) {
			if (Math.abs(m_dip - dip) > m_mode.planePrecision()) {
				m_dip = dip;
				
				changed = true;
			}
		}
		
		if (changed) {
			notifyClinoListeners();
			invalidate();
		}
	}
	
	/**
	 * Sets the {@link StereographicProjection StereographicProjection}
	 * to either {@link StereographicProjection#SCHMIDT_EQUAL_AREA
	 * SCHMIDT_EQUAL_AREA} or {@link StereographicProjection#WULFF_EQUAL_ANGLE
	 * WULFF_EQUAL_ANGLE}.
	 * 
	 * @param projection	The desired {@link StereographicProjection 
	 * 						StereographicProjection}.
	 */
	public void setProjection(StereographicProjection projection) {
		if (m_projection != projection) {
			m_projection = projection;
			invalidate();
		}
	}
	
	/**
	 * Sets the scale of the drawing cursors, including
	 * the lineation arrows and the plane line.
	 * 
	 * @param scale
	 */
	public void setSymbolScale(float scale) {
		if (m_symbolScale != scale) {
			m_symbolScale = scale;
			
			invalidate();
		}
	}
	
	/**
	 * Sets the stroke width of the drawing cursors, including
	 * the lineation arrows and the plane line.
	 * 
	 * @param stroke
	 */
	public void setSymbolStroke(float stroke) {
		if (m_symbolStroke != stroke) {
			m_symbolStroke = stroke;
			
			invalidate();
		}
	}
	
	/**
	 * Sets the X position for the drawing cursors, 
	 * including the lineation arrows and the plane line.
	 * 
	 * @param x
	 */
	public void setSymbolX(float x) {
		if (m_symbolX != x) {
			m_symbolX = x;
			
			invalidate();
		}
	}
	
	/**
	 * Sets the Y position for the drawing cursors, 
	 * including the lineation arrows and the plane line.
	 * 
	 * @param y
	 */
	public void setSymbolY(float y) {
		if (m_symbolY != y) {
			m_symbolY = y;
			
			invalidate();
		}
	}

	/**
	 * Sets the local azimuth for the clino.
	 * 
	 * @param azimuth
	 */
	public void setLocalAzimuth(float azimuth) {
		if (m_localAzimuth != azimuth) {
			if (Math.abs(m_localAzimuth - azimuth) > m_mode.planePrecision()) {
				m_localAzimuth = azimuth;
				
				invalidate();
			}
		}
	}
	
	/**
	 * Associates an orientation listener for orientation information with 
	 * the view.
	 * 
	 * @param listener			An OrientationListener
	 */
	public void setOrientationListener(OrientationListener listener) {
		// The listener must not be null. Setting it also enables touch handling in onTouchEvent.
		m_orientationListener = listener;
		
		m_orientationListener.addOnNorthChangedListener(m_northListener);
		m_orientationListener.addOnBearingChangedListener(m_bearingListener);
		m_orientationListener.addOnPlaneChangedListener(m_planeListener);
	}
	
	/**
	 * Sets a global rotation for the instrument, rotating 
	 * all displayed properties.
	 */
	@Override
	public void setRotation(float rotation) {
		// This overrides View.setRotation without calling super, so the View itself never turns.
		// The value only turns the drawn dial, ordinals, heading marks and horizontal clino cross.
		// Changes no larger than the mode's orientation precision are dropped, measured against
		// the last accepted value: with 1° precision, 10.0 stays for 10.8 and moves to 11.2.
		if (m_rotation != rotation) {
			if (Math.abs(m_rotation - rotation) > m_mode.orientationPrecision()) {
				m_rotation = rotation;
				
				invalidate();
			}
		}
	}
	
	/**
	 * If showThumbnail is <code>true</code>, the instrument will display a thumbnail
	 * that will toggle the instrument mode between {@link Mode#CLINO CLINO} mode
	 * and {@link Mode#COMPASS COMPASS} mode when pressed.
	 * 
	 * @param	showThumbnail		<code>true</code> to show the thumbnail, 
	 * 								<code>false</code> to hide the thumbnail.
	 */
	public void showThumbnail(boolean showThumbnail) {
		// Takes effect on the next redraw.
		m_drawThumb = showThumbnail;
	}
	
	/**
	 * Allows {@link OnModeChangedListener OnModeChangedListener}'s 
	 * to be notified when the the instrument mode changes.
	 * 
	 * @param listener		A view that wants to be notified when
	 * 						the mode changes
	 */
	public void addOnModeChangedListener(OnModeChangedListener listener) {
		if (m_modeChangedListeners == null) {
			m_modeChangedListeners = new ArrayList<OnModeChangedListener>();
		}
		
		// Duplicates are ignored, and the list is created on first use.
		if (!m_modeChangedListeners.contains(listener)) {
			m_modeChangedListeners.add(listener);
		}
	}
	
	/**
	 * Removes the registration of the view for value syncing.
	 * 
	 * @param listener		A view that wants to be notified when
	 * 						the mode changes
	 * 
	 * @see #addOnModeChangedListener(OnModeChangedListener)
	 * 			addOnModeChangedListener
	 * @see OnModeChangedListener
	 * 			OnModeChangedListener
	 */
	public void removeOnModeChangedListener(OnModeChangedListener listener) {
		if (m_modeChangedListeners == null) {
			// cannot remove from an uninitialized stack
			return;
		}
		
		m_modeChangedListeners.remove(listener);
	}
	
	/**
	 * Notify all listeners that the {@link Mode Mode} has changed.
	 * 
	 * @param mode
	 * 
	 * @see #addOnModeChangedListener(OnModeChangedListener)
	 * 			addOnModeChangedListener
	 * @see OnModeChangedListener
	 * 			OnModeChangedListener
	 */
	protected void notifyModeListeners(Mode mode) {
		if (m_modeChangedListeners != null && !m_modeChangedListeners.isEmpty()) {
			for (OnModeChangedListener listener : m_modeChangedListeners) {
				listener.onModeChanged(mode);
			}
		}
	}
	
	/**
	 * Allows {@link OnClinoChangedListener OnClinoChangedListener}'s 
	 * to be notified when the instrument takes a new measurement.
	 * 
	 * @param listener		A view that wants to be notified when
	 * 						the clino values change
	 * 
	 * @see OnClinoChangedListener
	 */
	public void addOnClinoChangedListener(OnClinoChangedListener listener) {
		if (m_clinoChangedListeners == null) {
			m_clinoChangedListeners = new ArrayList<OnClinoChangedListener>();
		}
		
		if (!m_clinoChangedListeners.contains(listener)) {
			m_clinoChangedListeners.add(listener);
		}
	}
	
	/**
	 * Removes the registration of the view for value syncing.
	 * 
	 * @param listener		A view that wants to be notified when
	 * 						the clino values change
	 * 
	 * @see #addOnClinoChangedListener(OnClinoChangedListener)
	 * @see OnClinoChangedListener
	 */
	public void removeOnClinoChangedListener(OnClinoChangedListener listener) {
		if (m_clinoChangedListeners == null) {
			// cannot remove from an uninitialized stack
			return;
		}
		
		m_clinoChangedListeners.remove(listener);
	}
	
	/**
	 * Notify all listeners that the clino plane or lineation has changed.
	 * 
	 * @see #addOnClinoChangedListener(OnClinoChangedListener)
	 * @see OnClinoChangedListener
	 */
	protected void notifyClinoListeners() {
		// Values sent are the last accepted ones, chosen by the current clino mode rather than by
		// which setter called.
		if (m_clinoChangedListeners != null && !m_clinoChangedListeners.isEmpty()) {
			for (OnClinoChangedListener listener : m_clinoChangedListeners) {
				// check mode for what sort of data to pass along
				if (m_clinoMode == ClinoMode.PLANE) {
					// if horizontal directionless, set to 0
					float dipDirection = m_azimuth;
					float dip = m_dip;
					
					if (dip < m_clinoPrecision) {
						dipDirection = 0;
					}
					listener.onClinoChanged(m_clinoMode, dipDirection, dip);
				} else {
					listener.onClinoChanged(m_clinoMode, m_plungeAzimuth, m_plunge);
				}
			}
		}
	}
	
	/**
	 * Allows {@link MeasureEventListener MeasureEventListener}'s 
	 * to be notified when the user starts or stops taking a
	 * measurement.
	 * 
	 * @param listener		A view that wants to be notified when
	 * 						the measurement state changes
	 * 
	 * @see MeasureEventListener
	 */
	public void addMeasureEventListener(MeasureEventListener listener) {
		if (m_measureEventListeners == null) {
			m_measureEventListeners = new ArrayList<MeasureEventListener>();
		}
		
		if (!m_measureEventListeners.contains(listener)) {
			m_measureEventListeners.add(listener);
		}
	}
	
	/**
	 * Removes the registration of the view for value syncing.
	 * 
	 * @param listener		A view that wants to be notified when
	 * 						the measurement state changes
	 * 
	 * @see #addMeasureEventListener(MeasureEventListener)
	 * @see MeasureEventListener
	 */
	public void removeMeasureEventListener(MeasureEventListener listener) {
		if (m_measureEventListeners == null) {
			// cannot remove from an uninitialized stack
			return;
		}
		
		m_measureEventListeners.remove(listener);
	}
	
	/**
	 * Notify all listeners that the user state has changed. The state
	 * can be either a measurement or running state.
	 * 
	 * @see #addMeasureEventListener(MeasureEventListener)
	 * @see MeasureEventListener
	 */
	protected void notifyMeasureEventListeners() {
		if (m_measureEventListeners != null && !m_measureEventListeners.isEmpty()) {
			for (MeasureEventListener listener : m_measureEventListeners) {
				// Reports the current paused state, so callers set m_isPaused before notifying.
				if (m_isPaused) {
					listener.onMeasureEvent();
				} else {
					listener.onResume();
				}
			}
		}
	}
	
	/**
	 * Converts from a dip azimuth/dip representation of a plane and a pitch
	 * angle within that plane to a plunge direction and plunge.
	 * 
	 * <p>Uses the following equation to compute the plunge angle:</p>
	 * 
	 * <pre>
	 * {
	 *     @code
	 *     plunge = arsin ( sin(giv_ang*dtr)*sin(dip*dtr) )
	 * } 
	 * </pre>
	 * 
	 * @param dipAzimuth
	 * @param dip
	 * @param pitchAngle
	 * 
	 * @return plungeDirection, plunge 
	 */
	public static float[] convertToPlungeAzimuth(float dipAzimuth,
			float dip, float pitchAngle) {
		
		// rotate the dip azimuth by -90 degrees into the range 0-360
		double dipDirection = 90.0d - dipAzimuth;
		// Both branches give dipAzimuth − 90 within (0, 360] for dip azimuths 0 to 360: 90 gives
		// 360, 0 gives 270, 180 gives 90.
		if (dipDirection < 0) {
			dipDirection = -1 * dipDirection;
		} else {
			dipDirection = 360 - dipDirection;
		}
		
		// Pitch 0 and 180 lie on the strike, so they return horizontal rim points without
		// trigonometry.
		if (pitchAngle == 0.0f) {
			// no further work to do since result is a cross-section
			return new float[] { (float) dipDirection, 0 };
		} else if (pitchAngle == 180.0f) {
			// same cross-section but 180 degrees around
			return new float[] { (float) dipDirection + 180.0f, 0 };
		}
		
		// compute the plunge angle (radians)
		double plunge = Math.asin(Math.sin(Math.toRadians(pitchAngle)) *
				Math.sin(Math.toRadians(dip)));
		
		// handle the horizontal case
		if (Math.abs(Math.toRadians(pitchAngle)) > 0.000005 &&
				Math.abs(plunge) < 0.000005) {
			// With a nonzero pitch, a near-zero plunge means the dip is about 0. The unshifted
			// dipAzimuth is returned here, not dipDirection.
			return new float[] {	(float) dipAzimuth, 
									(float) Math.toDegrees(plunge) 	};
		}
		
		// compute the plunge direction
		double plungeDirection = Math.cos(Math.toRadians(pitchAngle)) /
				Math.cos(plunge);
		
		// handle the quirky business around -1 and 1
		if (Math.abs(plungeDirection - 1.0d) < 0.000000000001) {
			// Rounding can push cos(pitch)/cos(plunge) a hair past ±1, where acos returns NaN.
			// Values within 1e-12 of ±1 are snapped to it.
			plungeDirection = 1.0d;
		} else if (Math.abs(1.0d + plungeDirection) < 0.000000000001) {
			plungeDirection = -1.0d;
		}
		
		// return the plunge direction in degrees
		plungeDirection = dipDirection + Math.toDegrees(Math.acos(plungeDirection));
		// Example: dip 30 and pitch 90 give plunge asin(1 · 0.5) = 30° and acos(0 / cos 30°) =
		// 90°, so the direction is dipDirection + 90. The direction is not reduced mod 360 and can
		// reach dipDirection + 180.
		return new float[] {	(float) plungeDirection, 
								(float) Math.toDegrees(plunge) 	};
	}
}
