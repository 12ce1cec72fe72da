package com.selvevel.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.graphics.Color;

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
}
