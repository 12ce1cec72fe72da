/*
 * Tests RockUnitListView as RockUnitViewerActivity lays it out. With no units, it shows a single
 * text row with a prompt, and that row stays after a tap. With an adapter, the primary unit comes
 * first and the other units follow in a strip. A tap on a strip item makes that unit primary and
 * reports it to the listeners. setPrimaryListItem(-1) leaves only the strip, which then holds all
 * the units, and reports nothing.
 */
package com.selvevel.widget.example;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevel.widget.R;
import com.selvevel.widget.RockUnitArrayAdapter;
import com.selvevel.widget.RockUnitListView;

@RunWith(RobolectricTestRunner.class)
public class RockUnitViewerActivityTest
{
	@Test
	public void showsTheEmptyItemForTheEmptyArray()
	{
		Activity activity = Robolectric.buildActivity(RockUnitViewerActivity.class).setup().get();
		RockUnitListView list = (RockUnitListView) activity.findViewById(R.id.rockUnitListView1);

		assertEquals(1, list.getChildCount());
		assertEquals(R.id.textView1, list.getChildAt(0).getId());
		assertEquals("No rock units: tap to add one", ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void tappingTheEmptyItemLeavesItShown()
	{
		Activity activity = Robolectric.buildActivity(RockUnitViewerActivity.class).setup().get();
		RockUnitListView list = (RockUnitListView) activity.findViewById(R.id.rockUnitListView1);

		list.getChildAt(0).performClick();
		assertEquals(R.id.textView1, list.getChildAt(0).getId());
	}

	/** RockUnitAdapter needs the app's resources, so the widget's own adapter stands in for it. */
	@Test
	public void aTappedUnitBecomesPrimaryAndIsReported()
	{
		Activity activity = Robolectric.buildActivity(RockUnitViewerActivity.class).setup().get();
		RockUnitListView list = (RockUnitListView) activity.findViewById(R.id.rockUnitListView1);
		RockUnitArrayAdapter<String> adapter = new RockUnitArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "A", "B", "C" });
		final List<Object> reported = new ArrayList<Object>();
		list.setAdapter(adapter);
		list.addOnPrimaryItemChangedListener(new RockUnitListView.OnPrimaryItemChangedListener() {
			@Override
			public void onPrimaryItemChanged(Object primaryItem) {
				reported.add(primaryItem);
			}
		});

		// The primary row comes first, then the strip of the other units.
		assertEquals("A", ((TextView) list.getChildAt(0)).getText().toString());
		ViewGroup strip = (ViewGroup) list.getChildAt(1);
		assertEquals(2, strip.getChildCount());

		// The strip holds B and C, so its second child is C. The tap makes C the primary row and
		// reports it once.
		strip.getChildAt(1).performClick();
		assertEquals(Arrays.<Object>asList("C"), reported);
		assertEquals("C", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(0, adapter.getItemViewType(2));

		// -1 leaves no primary row and reports nothing.
		list.setPrimaryListItem(-1);
		assertEquals(1, list.getChildCount());
		// With no primary row, the list's only child is the strip, which now holds all three
		// units.
		assertEquals(3, ((ViewGroup) list.getChildAt(0)).getChildCount());
		assertEquals(1, reported.size());
	}
}
