package com.selvevel.fieldmove.clino.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.fragments.EditRockUnitListFragment;
import com.selvevel.fieldmove.clino.util.PathHandler;

/**
 * Hosts the rock unit list editor. As a ModelActivity it is the FieldMoveModel the editor creates
 * and imports units through; the units are shared with the compass screen through the project.
 */
public class EditUnitListActivity extends ModelActivity
{
	@Override
	protected void onCreate(
			Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.edit_unit_list_activity__main );

		// Without writable storage no project is loaded; the error dialog closes the activity.
		if( !PathHandler.isExternalStorageWritable() )
		{
			return;
		}

		// On recreation the FragmentManager restores the editor, so it is only added once.
		if( savedInstanceState == null )
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace( R.id.content_frame, new EditRockUnitListFragment() );
			transaction.commit();
		}
	}
}
