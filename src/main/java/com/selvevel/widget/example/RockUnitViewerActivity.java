package com.selvevel.widget.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.selvevel.widget.R;
import com.selvevel.widget.RockUnitArrayAdapter;
import com.selvevel.widget.RockUnitListView;

public class RockUnitViewerActivity extends Activity
{
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rock_unit_viewer_example);
        
        // Rows start from the R.array.empty_array resource, each drawn with the platform's
        // one-line list item layout.
        RockUnitArrayAdapter<CharSequence> rockUnitArrayAdapter = RockUnitArrayAdapter.createFromResource(
				this,
				R.array.empty_array,
				android.R.layout.simple_list_item_1);
	
		// This throws ClassCastException unless the layout declares rockUnitListView1 as a
		// RockUnitListView.
		RockUnitListView rockUnitListView =
			findViewById(R.id.rockUnitListView1);
		
		rockUnitListView.setAdapter(rockUnitArrayAdapter);
    }

    /** The empty item's android:onClick; the example's fixed array takes no units, so it does nothing. */
    public void onEmptyRockUnitClicked(View view)
    {
    }
}
