package com.selvevel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

/**
 * A circular seek control
 * 
 *
 */
public class SeekRing extends View{
	/**
	 * Alpha values for full and roughly half opacity, 255 and 127.
	 */
	private int m_fullAlpha = 255;
	private int m_halfAlpha = 127;

	protected int m_draggerColour = Color.RED;
	protected int m_trackColour = Color.LTGRAY;
	protected int m_trackRadius = 80;
	protected int m_trackStartAngle = 270;
	protected int m_trackSweepAngle = 360;
	protected float m_trackScale = 1f;
	
	protected boolean m_showText = true;
    protected Point m_center;			// Coordinates of the centre of the ring.
    protected Point m_draggerPos;		// Coordinates of the dragger.

    protected float m_draggerRadius;	// Radius of the draggers.
    protected float m_trackWidth;	// Width of the line that the draggers move on. Draggers are centered along this line.
    
	protected float m_14dp;
	protected float m_4dp;
	protected float m_3dp;
	protected float m_1dp;
	protected float m_14sp;
	protected boolean m_enabled = true;
    private boolean m_isTracking = false;	// try to track touchevents
    private Paint m_draggerPaint;
    private Paint m_trackPaint;
    private Paint m_textPaint;
    protected RectF m_arcRect;
   	private float m_angle = 0.0f;
	
    public interface SelectionChangedListener {
    	public void selectionChanged(float angle);
    }

    public SeekRing(Context context) {
		super(context);
		init(context);
	}

    public SeekRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        // load attrs
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekRing, 0, 0);

        try {
        	m_draggerColour = a.getColor(R.styleable.SeekRing_draggerColour, Color.RED);
        	
        	m_trackColour = a.getColor(R.styleable.SeekRing_trackColour, Color.LTGRAY);
        	m_trackRadius = a.getInt(R.styleable.SeekRing_trackRadius, 80);
        	m_trackStartAngle = a.getInt(R.styleable.SeekRing_trackStartAngle, 270);
        	m_trackSweepAngle = a.getInt(R.styleable.SeekRing_trackSweepAngle, 360);
        } finally {
            a.recycle();
        }
        
        init(context);
    }
	
    // Init method
	private void init(Context context) {
    	float density = 0.0f;
    	{
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics out = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(out);	
			density = out.density;
			
			// Scale pixel dimensions by screen density.
			m_14dp = (float)((14.0f * density) + 0.5);
			m_4dp = (float)((4 * density) + 0.5);
            m_3dp = (float)((3 * density) + 0.5);
			// roughly 1 pixel
			m_1dp = (float)((1 * density) + 0.5);
			
			float scale = out.scaledDensity;
			m_14sp = (float)((14 * scale) + 0.5); 		// roughly 14 scaled pixels
        }
    	
    	m_center = new Point();
    	m_draggerPos = new Point();

		m_draggerRadius = m_14dp;
        m_trackWidth = m_1dp;
		  	
	  	// Paint object for drawing in onDraw
        m_draggerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_draggerPaint.setColor(m_draggerColour);
        
        m_trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  	m_trackPaint.setStyle(Paint.Style.STROKE);
	  	m_trackPaint.setColor(m_trackColour);
	  	m_trackPaint.setStrokeWidth(m_trackWidth);
        
        m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(m_14sp);
    	m_textPaint.setColor(Color.GRAY);
    	
        // Initial offset
        m_angle = checkAngle(m_angle);
    }

	@Override
	protected void onDraw(Canvas canvas) {
    	// Order matters: drawTrack leaves the dragger paint at full alpha, which drawThumb uses
    	// for its solid centre dot before halving alpha for the halo.
    	drawTrack(canvas);
    	drawThumb(canvas);
    	drawText(canvas);
	}

    /**
     * Draw the track
     * @param canvas
     */
	protected void drawTrack(Canvas canvas) {
		// m_arcRect is only built in onSizeChanged, so drawing depends on a size pass having
		// happened.
		canvas.drawArc(m_arcRect, m_trackStartAngle, m_trackSweepAngle, false, m_trackPaint);
		m_draggerPaint.setStrokeWidth(m_3dp);
		m_draggerPaint.setStyle(Paint.Style.STROKE);
		m_draggerPaint.setAlpha(m_fullAlpha);
		// The coloured arc runs from the track start to the dragger, using the same wrap as
		// getAngle.
		float sa = m_angle - m_trackStartAngle;
		if(sa < 0)
			sa = 360.0f + sa;

		canvas.drawArc(m_arcRect, m_trackStartAngle, sa, false, m_draggerPaint);
	}

    /**
     * Draw the thumb
     * @param canvas
     */
	protected void drawThumb(Canvas canvas) {
		m_draggerPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(m_draggerPos.x, m_draggerPos.y, m_4dp, m_draggerPaint);
		m_draggerPaint.setAlpha(m_halfAlpha);
		canvas.drawCircle(m_draggerPos.x, m_draggerPos.y, m_draggerRadius, m_draggerPaint);
		
		if(m_isTracking == true)
		{
			m_draggerPaint.setAlpha(m_fullAlpha);
			m_draggerPaint.setStyle(Paint.Style.STROKE);
			m_draggerPaint.setStrokeWidth(m_1dp);
			canvas.drawCircle(m_draggerPos.x, m_draggerPos.y, m_draggerRadius, m_draggerPaint);
		}
	}

    /**
     * Draws the current offset angle in the center of the SeekRing.
     * @param canvas
     */
	protected void drawText(Canvas canvas) {
		if(m_showText)
		{
			// The value is truncated toward zero, so 119.9 shows as 119.
			int sweep = (int)getAngle();
	        Paint.FontMetrics metrics = m_textPaint.getFontMetrics();
			canvas.drawText("" + sweep, m_center.x, m_center.y + metrics.descent, m_textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		float xval = 1;
		float yval = 1;
		// The space the dragger and the 1dp margin take at both ends of the diameter; only the
		// rest is left for the scaled track.
		int size = (int)(m_draggerRadius * 2f + m_1dp);
		
		if(widthMode != MeasureSpec.UNSPECIFIED && widthSize < getSuggestedMinimumWidth()) {
			xval = (widthSize - getPaddingLeft() - getPaddingRight() - size) / 2;
			xval /= m_trackRadius;
		}
		if(heightMode != MeasureSpec.UNSPECIFIED && heightSize < getSuggestedMinimumHeight()) {
			yval = (heightSize - getPaddingTop() - getPaddingBottom() - size) / 2;
			yval /= m_trackRadius;
		}
		// The scale must be set before setMeasuredDimension, because the suggested minimum sizes
		// depend on it through getDesiredDiameter. The smaller axis wins, keeping the ring
		// circular.
		m_trackScale = Math.min(xval, yval);

		setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
	}
	
	@Override
	protected int getSuggestedMinimumWidth(){
		return getPaddingLeft() + getDesiredDiameter() + getPaddingRight();
	}

	@Override
	protected int getSuggestedMinimumHeight(){
		return getPaddingTop() + getDesiredDiameter() + getPaddingBottom();
	}

	private int getDesiredDiameter() {
		// Scaled track radius plus dragger radius on each side, plus 1dp. For example, radius 80,
		// scale 1, dragger 28.5 and 1dp 2.5 give 217 + 2.5, which truncates to 219.
		return (int)(((m_trackRadius * m_trackScale) + m_draggerRadius) * 2f + m_1dp);
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	int xpad = getPaddingLeft();
        int ypad = getPaddingTop();
        int xsize = getWidth() - getPaddingRight();
        int ysize = getHeight() - getPaddingBottom();
		
    	m_center.set(xpad + (xsize - xpad) / 2, ypad + (ysize - ypad) / 2);
    	// The dragger position depends on the centre, so it is recomputed once the centre is set.
    	m_draggerPos = pointFromAngle(m_angle);
    	float radius = m_trackRadius * m_trackScale;
    	m_arcRect = new RectF(m_center.x - radius, m_center.y - radius, m_center.x + radius, m_center.y + radius);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!m_enabled)
        	return false;
        
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if(!m_isTracking)
            {
                // Check whether the down event is inside the ring or on the dragger.
                boolean onDragger = (Math.pow(event.getX() - m_draggerPos.x, 2.0)
                        + Math.pow(event.getY() - m_draggerPos.y, 2.0)
                        < Math.pow(m_draggerRadius, 2.0));
                boolean onRing = false;
                if( !onDragger){
                    double distanceFromCenter = Math.pow(event.getX() - m_center.x, 2.0)
                            + Math.pow(event.getY() - m_center.y, 2.0); 	// Squared to avoid sqrt.
                    // The hit band is the track radius plus or minus the dragger radius. All
                    // values are compared squared.
                    double minDistance = Math.pow((m_trackRadius * m_trackScale) - m_draggerRadius, 2.0);
                    double maxDistance = Math.pow((m_trackRadius * m_trackScale) + m_draggerRadius, 2.0);
                    onRing = (minDistance < distanceFromCenter) && (distanceFromCenter < maxDistance);
                    // Do not allow access to ends.
                    if(onRing && m_trackSweepAngle < 360)
                    {
                    	float eventAngle = angleFromEast(new Point((int)event.getX(), (int)event.getY()));
                    	onRing = eventAngle != m_trackStartAngle &&
                    			eventAngle != (m_trackStartAngle + m_trackSweepAngle) % 360;
                    }
                }
                // Track the touch only if the down event is on the dragger or on the ring.
                m_isTracking = onDragger || onRing;
                
                if(m_isTracking){
                	// ensure parent does not intercept touch
                    ViewParent p = getParent();
                    if (p != null) {
                    	p.requestDisallowInterceptTouchEvent(true);
                    }
                    
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    
                    update(new Point((int)event.getX(), (int)event.getY()));
                }
                break;
            }
            // A down event while already tracking is handled like a move.
        case MotionEvent.ACTION_MOVE:
        	if(m_isTracking)
        	{
	            // Account for the user starting their drag on the ring rather than the dragger.
	            // In this case, the dragger should jump to the touched point.
	            // Need to do historical updates here too when motion events are batched.
        		int sizeHistorical = event.getHistorySize();
	            int numPointers = event.getPointerCount();
	            // Older batched samples are replayed first so the angle follows the drag path, and
	            // each sample notifies the listener.
	            for(int h = 0; h < sizeHistorical; h++){
	                for(int p = 0; p < numPointers; p++){
	                    update(new Point((int)event.getHistoricalX(p, h), (int)event.getHistoricalY(p, h)));
	                }
	            }
	            for(int p = 0; p < numPointers; p++){
	                update(new Point((int)event.getX(p), (int)event.getY(p)));
	            }
        	}
            break;
        case MotionEvent.ACTION_CANCEL:
        	// A cancelled gesture ends the drag and its highlight.
        	m_isTracking = false;
        	invalidate();
        	break;
        case MotionEvent.ACTION_UP:
        	if(m_isTracking == true)
        	{
	            m_isTracking = false;
	
	            update(new Point((int)event.getX(), (int)event.getY()));
	            return true;
        	}
        // An ACTION_UP while not tracking falls through to here and is reported as not handled.
        default:	
            return false;
        }
        return m_isTracking;
    }
	
	/**
	 * The angle is clamped first, then the dragger is moved to it, the view is redrawn, and the
	 * listener receives the track-relative angle.
	 */
	private void update(Point to){
		m_angle = angleFromEast(to);
		m_draggerPos = pointFromAngle(m_angle);
		invalidate();
		notifyListener();
	}
	
	private Point pointFromAngle(float angle)
	{
		Point p = new Point();
		p.y = (int)(Math.round(m_center.y + ((m_trackRadius * m_trackScale) * Math.sin(Math.toRadians(angle)))));
		// x position is rounded.
		p.x = (int)(Math.round(m_center.x + ((m_trackRadius * m_trackScale) * Math.cos(Math.toRadians(angle)))));		
		
		return p;
	}
	
	/**
	 * Returns the angle between the line from the center to east and the line
	 * from the center to the given point in the range (0 to 360), limited to the track.
	 * Clockwise positive
	 *  
	 * @param to
	 * @return angle in degrees
	 */
	private float angleFromEast(Point to) {
		Point d = new Point(to.x - m_center.x, to.y - m_center.y);
		double angle = Math.toDegrees(Math.atan2(d.y, d.x));
		if(angle < 0) {
			angle += 360.0;
		}

		return checkAngle((float)angle);
	}
	
	/**
	 * Clamps an angle to the track when the sweep is under 360. Start 270 and sweep 180 give
	 * behind 180 and front 90: 200 snaps to 270, 120 snaps to 90, and 300 or 45 pass unchanged.
	 */
	private float checkAngle(float angle) {
		if(m_trackSweepAngle < 360) {
			// cant fall outside the ring
			float behind = (m_trackStartAngle + m_trackSweepAngle / 2 + 180) % 360; // angle behind thumb
			float front  = (m_trackStartAngle + m_trackSweepAngle) % 360;
			
			// The track crosses 0 degrees, so valid angles are those at or above start, or at or
			// below front.
			if(m_trackStartAngle > front) // zero line in middle of sweep
			{
				if(angle < m_trackStartAngle) {
					if(angle > behind)
						return m_trackStartAngle;
					else if(angle > front)
						return front;						
				}
			}
			else {
				if(angle < m_trackStartAngle) {
					if( (m_trackStartAngle < behind) || (behind < angle))
						{ return m_trackStartAngle; }
					else
						{ return front; }
					
				}
				else if(front < angle) {
					if(m_trackStartAngle < behind && behind < angle) {
						angle = m_trackStartAngle;
					}
					else
						angle = front;
				}
			}
		}

		return angle;
	}
	
	@Override
	public void setEnabled(boolean enabled){
		m_enabled = enabled;
	}
	
	/**
	 * Gets the current bearing angle 
	 * 
	 * @return angle
	 */
	public float getAngle() {
		// Angle measured along the track from its start. For example, m_angle 30 and start 270
		// give -240, which wraps to 120.
		float sa = m_angle - m_trackStartAngle;
		if(sa < 0)
			sa = 360.0f + sa;
		
		return sa;
	}

	/**
	 * Sets the current bearing angle
	 */
	public void setAngle(float angle) {
		// This is the inverse of getAngle. For example, 120 plus start 270 is 390, which wraps to
		// 30 before clamping.
		float n = angle + m_trackStartAngle;
		if(n > 360.0f) {
			n -= 360.0f;
		}

		n = checkAngle(n);
		m_angle = n;
		m_draggerPos = pointFromAngle(m_angle);
		invalidate();
		notifyListener();
	}
	
	private SelectionChangedListener m_listener = null;

    /**
     * Sets the listener interested in knowing about changes to compass bearing
     * @param listener
     */
	public void setSelectionChangedListener(SelectionChangedListener listener) {
		m_listener = listener;
	}
	
	private void notifyListener() {
		if(m_listener != null)
			m_listener.selectionChanged(getAngle());
	}
	
	/**
	 * Set the dragger colour
	 * @param colour
	 */
	public void setDraggerColour(int colour) {
		m_draggerColour = colour;
		m_draggerPaint.setColor(colour);
		invalidate();
	}
}
