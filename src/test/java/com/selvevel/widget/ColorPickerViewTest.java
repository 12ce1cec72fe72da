package com.selvevel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest
{
	@Test
	public void keepsTheColourSetFallsBackAndTakesHueFromTheOuterRing()
	{
		Context context = RuntimeEnvironment.getApplication();
		ColorPickerView picker = new ColorPickerView(context);

		picker.setColor("#336699");
		assertEquals(0xFF336699, picker.getColor());

		picker.setColor("not a colour");
		assertEquals(context.getResources().getColor(R.color.mve_primary_app_colour), picker.getColor());

		// Red, then the outer ring turned to where its gradient shows green.
		picker.setColor("#FF0000");
		((SeekRing) picker.findViewById(R.id.outerSeekRing)).setAngle(240);
		assertEquals(Color.GREEN, picker.getColor());
	}

	/** The colour chosen shows on the draggers of the rings. */
	@Test
	public void theRingsDraggersAreDrawnInTheColourChosen()
	{
		ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication());
		picker.setColor("#336699");
		picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		picker.layout(0, 0, 400, 400);
		final List<Integer> colours = new ArrayList<Integer>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				colours.add(paint.getColor());
			}
		};
		picker.findViewById(R.id.innerSeekRing1).draw(canvas);
		assertTrue(colours.contains(0xFF336699));
	}

	private static void touch(View view, int action, float x, float y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void aRingFollowsTheFingerOnItsTrackOnly()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Padded at the left and top: a touch on the ring's lowest point turns it 180 from its top.
		SeekRing ring = new SeekRing(context);
		ring.setPadding(40, 40, 0, 0);
		ring.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ring.layout(0, 0, ring.getMeasuredWidth(), ring.getMeasuredHeight());
		float x = 40 + (ring.getWidth() - 40) / 2, y = 40 + (ring.getHeight() - 40) / 2;
		touch(ring, MotionEvent.ACTION_DOWN, x, y + 80);
		assertEquals(180f, ring.getAngle(), 1f);

		// A cancelled drag is over: a touch off the track does not move the ring.
		touch(ring, MotionEvent.ACTION_CANCEL, x, y + 80);
		touch(ring, MotionEvent.ACTION_DOWN, x + 10, y);
		assertEquals(180f, ring.getAngle(), 1f);

		// A track from 180 over 90 degrees: 30 lies nearer its far end, 270, than its start.
		ring = new SeekRing(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.trackStartAngle, "180").addAttribute(R.attr.trackSweepAngle, "90").build());
		ring.setAngle(210);
		assertEquals(90f, ring.getAngle(), 0f);
	}
}
