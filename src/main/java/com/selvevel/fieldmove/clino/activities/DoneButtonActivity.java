package com.selvevel.fieldmove.clino.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.selvevel.fieldmove.clino.R;

/**
 * An activity with a Done action in its action bar. Done calls handleDone(), which sets the
 * result, and then finishes; Up finishes with the result cancelled.
 */
public abstract class DoneButtonActivity extends ModelActivity
{
	protected abstract void handleDone();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		ActionBar actionBar = getActionBar();
		if( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled( true );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		menu.add( Menu.NONE, R.id.action_done, Menu.NONE, R.string.done )
			.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
		case R.id.action_done:
			handleDone();
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
