/*
 * Tests StereoNetPlot's mean of the selected planes and its drawing, and the size of SymbolView's
 * bitmap, under Robolectric. ModelTestSupport gives a fresh model before each test. Data are made
 * through a ModelActivity and handed to the plot by native handle, as the select helper does.
 */
package com.selvevel.fieldmove.clino.widget;

import static com.selvevel.fieldmove.clino.ModelTestSupport.fix;

import android.graphics.Bitmap;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StereoNetPlotTest
{
	@Before
	public void setUp() throws IOException
	{
		ModelTestSupport.freshModel();
	}

	/** Like StereonetFragment: the project's data go to the plot as handles, notes included. */
	private static void select(StereoNetPlot plot)
	{
		Set<Datum> data = ModelManager.INSTANCE.project().dataSet();
		long[] handles = new long[data.size()];
		int i = 0;
		for (Datum datum : data)
			handles[i++] = datum.nativeHandle();
		plot.setSelectedData(handles);
	}

	@Test
	public void meanPlaneOfTheSelectedPlanes()
	{
		ModelActivity activity = Robolectric.buildActivity(ModelActivity.class).create().get();
		activity.setLocation(fix(59.5, 10.25));
		activity.createRockUnit("Sandstone", "#FFCC00", true);
		activity.createDatum(40, 120);
		StereoNetPlot plot = new StereoNetPlot(activity);
		select(plot);
		assertEquals(40, plot.getMeanDip(), 1e-3);
		assertEquals(120, plot.getMeanAzimuth(), 1e-3);

		// Each datum at its own place, so two data made in one millisecond get distinct ids
		activity.setLocation(fix(59.5001, 10.25));
		activity.createDatum(50, 120);
		activity.setSymbolId(Symbol.DEFAULT_LINE_ID);
		activity.setLocation(fix(59.5002, 10.25));
		activity.createDatum(30, 200);
		activity.createNote("not on the net");
		select(plot);
		// The two planes, 40/120 and 50/120, average to a dip of 45 toward 120. The datum made
		// with the default line symbol and the note leave that mean as it is, so only the planes
		// count.
		assertEquals(45, plot.getMeanDip(), 1e-3);
		assertEquals(120, plot.getMeanAzimuth(), 1e-3);

		// Drawing runs with poles and means, first with equal-area scaling and then with that
		// scaling off; the test checks only that both bitmaps are drawn without throwing.
		plot.setDrawPoles(true);
		plot.setDrawMeanValues(true);
		plot.getBitmap(100, 100);
		plot.setEqualAreaScaling(false);
		plot.getBitmap(100, 100);
	}

	@Test
	public void symbolBitmapHasTheWidthAndHeightAskedFor()
	{
		ModelActivity activity = Robolectric.buildActivity(ModelActivity.class).create().get();
		Bitmap bitmap = SymbolView.createSymbolViewForBitMap(activity).getBitmap(40, 20);
		float dp = activity.getResources().getDisplayMetrics().density;
		// Sizes are in dp: at a density of 1.5, a request for 40 by 20 gives a bitmap of 60 by 30
		// pixels.
		assertEquals((int) (40 * dp), bitmap.getWidth());
		assertEquals((int) (20 * dp), bitmap.getHeight());
	}
}
