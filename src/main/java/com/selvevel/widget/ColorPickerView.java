package com.selvevel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Picks a colour on three nested rings: the outer {@link GradientSeekRing} sets the hue, the
 * upper inner half ring the saturation and the lower inner half ring the value. The chosen
 * colour fills the centre.
 */
public class ColorPickerView extends FrameLayout {
	private GradientSeekRing m_hueRing;
	private SeekRing m_saturationRing;
	private SeekRing m_valueRing;

	/** Hue, saturation and value of the colour. */
	private float[] m_hsv = new float[3];
	private int m_colour;

	private Paint m_paint;

	public ColorPickerView(Context context) {
		super(context);

		init(context, context.getResources().getColor(R.color.mve_primary_app_colour));
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ColorPickerView, 0, 0);
		int colour;
		try {
			colour = ta.getColor(R.styleable.ColorPickerView_startColour,
					context.getResources().getColor(R.color.mve_primary_app_colour));
		} finally {
			ta.recycle();
		}

		init(context, colour);
	}

	private void init(Context context, int colour) {
		LayoutInflater.from(context).inflate(R.layout.nested_seek_rings, this, true);

		m_hueRing = findViewById(R.id.outerSeekRing);
		m_saturationRing = findViewById(R.id.innerSeekRing1);
		m_valueRing = findViewById(R.id.innerSeekRing2);

		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paint.setStyle(Paint.Style.FILL);

		setColor(colour);

		// The sweep gradient runs red, magenta, blue, cyan, green, yellow clockwise, which is hue
		// counter-clockwise.
		m_hueRing.setSelectionChangedListener(new SeekRing.SelectionChangedListener() {
			@Override
			public void selectionChanged(float angle) {
				m_hsv[0] = (360.0f - angle) % 360.0f;
				updateColour();
			}
		});
		// The half rings sweep 180 degrees from none to full.
		m_saturationRing.setSelectionChangedListener(new SeekRing.SelectionChangedListener() {
			@Override
			public void selectionChanged(float angle) {
				m_hsv[1] = angle / 180.0f;
				updateColour();
			}
		});
		m_valueRing.setSelectionChangedListener(new SeekRing.SelectionChangedListener() {
			@Override
			public void selectionChanged(float angle) {
				m_hsv[2] = angle / 180.0f;
				updateColour();
			}
		});
	}

	/**
	 * Sets the colour shown.
	 * 
	 * @param colour	#RRGGBB, #AARRGGBB or a colour name known to {@link Color}. Anything else
	 * 					gives the primary app colour.
	 */
	public void setColor(String colour) {
		int value;
		try {
			value = Color.parseColor(colour);
		} catch (IllegalArgumentException iae) {
			value = getResources().getColor(R.color.mve_primary_app_colour);
		}

		setColor(value);
	}

	/**
	 * @return	The colour chosen, as an ARGB int.
	 */
	public int getColor() {
		return m_colour;
	}

	private void setColor(int colour) {
		// Ring listeners are not set yet on the first call; later they rebuild the colour from the
		// rings, so the exact colour is stored last.
		Color.colorToHSV(colour, m_hsv);
		m_hueRing.setAngle((360.0f - m_hsv[0]) % 360.0f);
		m_saturationRing.setAngle(m_hsv[1] * 180.0f);
		m_valueRing.setAngle(m_hsv[2] * 180.0f);

		Color.colorToHSV(colour, m_hsv);
		m_colour = colour;
		showColour();
	}

	private void updateColour() {
		m_colour = Color.HSVToColor(m_hsv);
		showColour();
	}

	private void showColour() {
		m_paint.setColor(m_colour);
		m_hueRing.setDraggerColour(m_colour);
		m_saturationRing.setDraggerColour(m_colour);
		m_valueRing.setDraggerColour(m_colour);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// The swatch sits inside the inner rings and covers the angles they print at the centre.
		float radius = m_valueRing.m_trackRadius * m_valueRing.m_trackScale - m_valueRing.m_draggerRadius;
		if (radius > 0) {
			canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, m_paint);
		}
	}
}
