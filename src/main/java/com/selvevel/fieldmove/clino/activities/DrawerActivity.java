/*
 * Shows one of five sections (compass, notes, map, project, stereonet) in a content frame, picked
 * from buttons in a left drawer, and manages a right auxiliary drawer that other code can open,
 * close and listen to through the DrawerManager methods. Each section switch goes through a toX
 * method that skips a tag already present, records the section in m_currentAction through
 * updateDrawerState, and replaces the frame's fragment. m_currentAction decides which drawer
 * button looks pressed and whether the right drawer is unlocked, and it is carried across
 * recreation in the saved bundle. Drawer events arrive through the ActionBarDrawerToggle: for the
 * left drawer they refresh the options menu, and for the right one they notify the registered
 * listeners.
 */
package com.selvevel.fieldmove.clino.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selvevel.fieldmove.clino.DrawerManager;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.HelpDialogFragment;
import com.selvevel.fieldmove.clino.fragments.ClinoMapFragment;
import com.selvevel.fieldmove.clino.fragments.CompassFragment;
import com.selvevel.fieldmove.clino.fragments.NotesFragment;
import com.selvevel.fieldmove.clino.fragments.ProjectFragment;
import com.selvevel.fieldmove.clino.fragments.StereonetFragment;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class DrawerActivity extends ModelActivity implements DrawerManager
{
	/**
	 * Section ids stored in m_currentAction and saved across recreation; updateDrawerState maps
	 * each id to its button, and only STEREONET_ACTION unlocks the right drawer.
	 */
	private static final int COMPASS_ACTION = 0;
	private static final int NOTES_ACTION = 1;
	private static final int MAP_ACTION = 2;
	private static final int PROJECT_ACTION = 3;
	private static final int STEREONET_ACTION = 4;
	
	private DrawerLayout m_drawerLayout;
	private ActionBarDrawerToggle m_drawerToggle;
	/**
	 * Created on the first registration, so it is null until then; the notify and unregister
	 * methods check for that.
	 */
	private ArrayList<AuxiliaryDrawerListener> m_drawerListeners;
	private Button m_compassAction;
	private Button m_notesAction;
	private Button m_mapAction;
	private Button m_projectAction;
	private Button m_stereonetAction;
	
	/**
	 * -1 means no section chosen yet, so no button is pressed and the right drawer stays locked
	 * closed. It is kept in saved state, so a recreation restores it with the shown section.
	 */
	private int m_currentAction = -1;

	@Override
	protected void onCreate( 
			Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );
		
		// force the overflow menu even on devices with a hardware menu key
		try 
		{
			// The field is private to the framework class, so it is reached by reflection and set
			// on the shared configuration object; any failure, such as the field not existing, is
			// only logged and startup goes on.
			ViewConfiguration config = ViewConfiguration.get( this );
			Field menuKeyField = ViewConfiguration.class.getDeclaredField( "sHasPermanentMenuKey" );
			if( menuKeyField != null ) 
			{
				menuKeyField.setAccessible( true );
				menuKeyField.setBoolean( config, false );
			}
		}
		catch( Exception ex )
		{ 
			ex.printStackTrace();
		}
		
		// setup drawer toggle
		m_drawerLayout = findViewById( R.id.drawer_layout );
		m_drawerLayout.setDrawerShadow( R.drawable.drawer_shadow, GravityCompat.START );
		m_drawerLayout.setDrawerShadow( R.drawable.right_drawer_shadow, GravityCompat.END );
		getActionBar().setDisplayHomeAsUpEnabled( true );
		getActionBar().setHomeButtonEnabled( true );
		// The toggle is set below as the layout's drawer listener, so these overrides are where
		// open, close and state events for both edges arrive.
		m_drawerToggle = new ActionBarDrawerToggle( 
			this, 
			m_drawerLayout, 
			R.drawable.ic_drawer, 
			R.string.open_drawer, 
			R.string.close_drawer )
		{	
			@Override
			public void onDrawerClosed( 
					View drawerView )
			{
				switch( drawerView.getId() )
				{
				case R.id.right_drawer:
					// Listener calls are posted to the layout's message queue, so they run after
					// this callback has returned rather than inside it.
					m_drawerLayout.post( new Runnable()
					{
						@Override
						public void run()
						{
							notifyDrawerListenersOfClose();
						}
					});
					break;
				case R.id.left_drawer:
					// Redraws the options menu so onPrepareOptionsMenu swaps the visible items for
					// the new left-drawer state.
					invalidateOptionsMenu();
					break;
				}
			}

			@Override
			public void onDrawerOpened( 
					View drawerView )
			{
				switch( drawerView.getId() )
				{
				case R.id.right_drawer:
					m_drawerLayout.post( new Runnable()
					{
						@Override
						public void run()
						{
							notifyDrawerListenersOfOpen();
						}
					});
					break;
				case R.id.left_drawer:
					invalidateOptionsMenu();
					break;
				}
			}
			
			@Override
			public void onDrawerStateChanged( 
					int newState ) 
			{ 
				// Fires when any drawer starts settling while the left drawer is not fully open,
				// for example when the left drawer begins to open after a tap on the home icon.
				if(( newState == DrawerLayout.STATE_SETTLING ) && !m_drawerLayout.isDrawerOpen( GravityCompat.START ) )
				{
					m_drawerLayout.post( new Runnable()
					{
						@Override
						public void run()
						{
							// Re-applies the pressed button and right-drawer lock for the stored
							// section, then closes the right drawer if it is open at that point.
							updateDrawerState( m_currentAction );
							if( m_drawerLayout.isDrawerOpen( GravityCompat.END ))
							{
								m_drawerLayout.closeDrawer( GravityCompat.END );
							}
						}
					});
				}
			}
		};
		m_drawerLayout.setDrawerListener( m_drawerToggle );
		
		// find the drawer buttons
		m_compassAction = findViewById( R.id.menu_compass );
		m_notesAction = findViewById( R.id.menu_notes );
		m_mapAction = findViewById( R.id.menu_map );
		m_projectAction = findViewById( R.id.menu_project );
		m_stereonetAction = findViewById( R.id.menu_stereonet );
		
		// do standard init compatible with external storage
		if( !PathHandler.isExternalStorageWritable() )
		{
			// Without writable external storage no section fragment is created, and the subtitle,
			// the left-drawer touch handler and the pro UI are left as laid out.
			return;
		}
		
		// Only a fresh start picks a section; on recreation the fragment manager restores the
		// shown fragment, and only m_currentAction needs reading back.
		if( savedInstanceState == null )
		{
			String action = getIntent().getAction();
			// An intent with action ACTION_EDIT_PROJECT opens the project section; any other
			// action, or none, opens the compass.
			if(( action != null ) && action.contentEquals( "ACTION_EDIT_PROJECT" ))
			{
				toProjectFragment( false );
			}
			else
			{
				toCompassFragment( false );
				
				// The flag defaults to true, so a missing preference counts as a first run; it is
				// written false with commit right after help is launched, so help opens on its own
				// only once.
				if( m_privatePrefs.getBoolean( "prefs_private_first_run", true ))
				{
					// show extended help
					Intent help = new Intent( this, HelpActivity.class );
					help.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
					startActivity( help );
					m_privatePrefs.edit().putBoolean( "prefs_private_first_run", false ).commit();
					m_modelManager.setProBannerSessionVisibility( false );
				}
			}
		}
		else
		{
			m_currentAction = savedInstanceState.getInt( "current_action", -1 );
		}
		
		// update discrete elements
		getActionBar().setSubtitle( m_modelManager.project().name() );
		// Returning true consumes every touch on the left drawer panel, so touches on its empty
		// areas do not reach the content underneath.
		findViewById( R.id.left_drawer ).setOnTouchListener( new View.OnTouchListener()
		{
			@Override
			public boolean onTouch( 
					View v, 
					MotionEvent event )
			{
				return( true );
			}
		});
		
		ImageButton proButton = ( ImageButton )findViewById( R.id.pro_upgrade_button );
		updateProUI();
	}
	
	/**
	 * Hides the upgrade button and shows the wings image unconditionally; it runs from onCreate
	 * and again on every resume.
	 */
	private void updateProUI()
	{
		findViewById( R.id.pro_upgrade_button ).setVisibility( View.GONE );
		( ( ImageView )findViewById( R.id.mve_wings ) ).setVisibility( View.VISIBLE );
	}

	@Override
	protected void onPostCreate( 
			Bundle savedInstanceState ) 
	{
		super.onPostCreate( savedInstanceState );
		// Brings the home indicator in line with the drawer's open state after the layout has
		// restored its own state.
		m_drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged( 
			Configuration newConfig ) 
	{
		super.onConfigurationChanged( newConfig );
		m_drawerToggle.onConfigurationChanged( newConfig );
	}
	
	
	@Override
	public boolean onCreateOptionsMenu( 
			Menu menu )
	{
		return( true );
	}

	@Override
	public boolean onPrepareOptionsMenu( 
			Menu menu )
	{
		super.onPrepareOptionsMenu( menu );
		
		// With the left drawer open only help and settings are shown; with it closed those two are
		// hidden and every other item is shown.
		boolean drawerOpen = m_drawerLayout.isDrawerOpen( Gravity.LEFT );
		for( int i = 0; i < menu.size(); ++i )
		{
			MenuItem item = menu.getItem( i );
			switch( item.getItemId() )
			{
			case R.id.action_help:
			case R.id.action_settings:
				item.setVisible( drawerOpen );
				break;
			default:
				item.setVisible( !drawerOpen );
			}
		}
		return( true );
	}

	/**
	 * The toggle gets the item first, so a home-icon tap opens or closes the left drawer; only the
	 * help item is handled here, and other ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( 
			MenuItem item )
	{
		// activate toggle
		if( m_drawerToggle.onOptionsItemSelected( item ))
		{
			return( true );
		}
		
		// otherwise, perform button action
		switch( item.getItemId() )
		{
		case R.id.action_help:
			onHelpActionSelected( null );
			return( true );
		}
		return( super.onOptionsItemSelected( item ));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		updateProUI();
		// Re-applies m_currentAction on each resume, which also covers -1 after an early return
		// from onCreate: no button pressed and the right drawer locked.
		updateDrawerState( m_currentAction );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState( 
			Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Read back in onCreate, where -1 is the default.
		outState.putInt( "current_action", m_currentAction );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	// implementation of DrawerManager interface
	@Override
	public void registerAuxiliaryDrawerListener( 
			AuxiliaryDrawerListener listener )
	{
		if( m_drawerListeners == null )
		{
			m_drawerListeners = new ArrayList<DrawerManager.AuxiliaryDrawerListener>();
		}
		
		// contains uses equals, so registering the same listener twice keeps one entry and it is
		// notified once per event.
		if( !m_drawerListeners.contains( listener ))
		{
			m_drawerListeners.add( listener );
		}
	}

	@Override
	public void unregisterAuxiliaryDrawerListener( 
			AuxiliaryDrawerListener listener )
	{
		if( m_drawerListeners == null )
		{
			// Unregistering before any registration does nothing.
			return;
		}
		
		m_drawerListeners.remove( listener );
	}

	@Override
	public void openAuxiliaryDrawer()
	{
		// Opening an open drawer is skipped; closing below likewise does nothing when the drawer
		// is already closed.
		if( !m_drawerLayout.isDrawerOpen( GravityCompat.END ))
		{
			m_drawerLayout.openDrawer( GravityCompat.END );
		}
	}

	@Override
	public void closeAuxiliaryDrawer()
	{
		if( m_drawerLayout.isDrawerOpen( GravityCompat.END ))
		{
			m_drawerLayout.closeDrawer( GravityCompat.END );
		}
	}
	
	private void notifyDrawerListenersOfOpen()
	{
		if( m_drawerListeners == null )
		{
			return;
		}
	
		// Listeners are called in registration order.
		for( AuxiliaryDrawerListener listener : m_drawerListeners )
		{
			listener.onAuxiliaryDrawerOpened();
		}
	}
	
	private void notifyDrawerListenersOfClose()
	{
		if( m_drawerListeners == null )
		{
			return;
		}
	
		for( AuxiliaryDrawerListener listener : m_drawerListeners )
		{
			listener.onAuxiliaryDrawerClosed();
		}
	}

	@Override
	public boolean isAuxiliaryDrawerOpen()
	{
		return( m_drawerLayout.isDrawerOpen( GravityCompat.END ));
	}
	
	// button callbacks
	public void onCompassActionSelected( 
			View view )
	{
		toCompassFragment( false );
		m_drawerLayout.closeDrawers();
	}

	/**
	 * If a fragment tagged fragment_compass is already in the manager, the call returns without
	 * touching the drawer state, so choosing the shown section again does nothing; otherwise the
	 * state is updated and then the replace is committed. The other four toX methods follow the
	 * same steps with their own tag and fragment class.
	 */
	private void toCompassFragment(
			boolean addToBackStack )
	{
		Fragment fragment;
		FragmentManager fragmentManager = getFragmentManager();
		
		fragment = fragmentManager.findFragmentByTag( "fragment_compass" );
		if( fragment != null )
		{
			return;
		}

		fragment = new CompassFragment();
		updateDrawerState( COMPASS_ACTION );
		switchFragment( fragment, addToBackStack, "fragment_compass" );
	}
	
	public void onNotebookActionSelected( 
			View view )
	{
		toNotesFragment( false );
		m_drawerLayout.closeDrawers();
	}

	private void toNotesFragment(
			boolean addToBackStack )
	{
		Fragment fragment;
		FragmentManager fragmentManager = getFragmentManager();
		
		fragment = fragmentManager.findFragmentByTag( "fragment_notes" );
		if( fragment != null )
		{
			return;
		}

		fragment = new NotesFragment();
		updateDrawerState( NOTES_ACTION );
		switchFragment( fragment, addToBackStack, "fragment_notes" );
	}
	
	public void onMapActionSelected(
			View view )
	{
		toMapFragment( false );
		m_drawerLayout.closeDrawers();
	}
	
	private void toMapFragment(
			boolean addToBackstack )
	{
		Fragment fragment;
		FragmentManager fragmentManager = getFragmentManager();
		
		fragment = fragmentManager.findFragmentByTag( "fragment_map" );
		if( fragment != null )
		{
			return;
		}

		fragment = new ClinoMapFragment();
		updateDrawerState( MAP_ACTION );
		switchFragment( fragment, addToBackstack, "fragment_map" );
	}

	public void onProjectActionSelected( 
			View view )
	{
		toProjectFragment( false );
		m_drawerLayout.closeDrawers();
	}
	
	private void toProjectFragment(
			boolean addToBackStack )
	{
		Fragment fragment;
		FragmentManager fragmentManager = getFragmentManager();
		
		fragment = fragmentManager.findFragmentByTag( "fragment_project" );
		if( fragment != null )
		{
			return;
		}
		
		fragment = new ProjectFragment();
		updateDrawerState( PROJECT_ACTION );
		switchFragment( fragment, addToBackStack, "fragment_project" );
	}
	
	public void onStereonetActionSelected( 
			View view )
	{
		toStereonetFragment( false );
		m_drawerLayout.closeDrawers();
	}
	
	private void toStereonetFragment(
			final boolean addToBackStack )
	{
		Fragment fragment;
		FragmentManager fragmentManager = getFragmentManager();
		
		fragment = fragmentManager.findFragmentByTag( "fragment_stereonet" );
		if( fragment != null )
		{
			return;
		}
		
		fragment = new StereonetFragment();
		updateDrawerState( STEREONET_ACTION );
		switchFragment( fragment, addToBackStack, "fragment_stereonet" );
	}
	
	public void onExportActionSelected(
			View view )
	{
		// The project section, when shown, writes what is typed first, so the export holds it.
		ProjectFragment project = (ProjectFragment)getFragmentManager().findFragmentByTag( "fragment_project" );
		if( project != null )
		{
			project.commitEdits();
		}
		exportProject();
	}
	
	public void onSwitchProjectActionSelected(
			View view )
	{
		// Opens the project list as a separate activity, with this screen left beneath it.
		Intent projectList = new Intent( this, ProjectListActivity.class );
		projectList.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		startActivity( projectList );
	}
	
	public void onHelpActionSelected(
			View view )
	{
		// The options-menu help item also routes here, passing a null view.
		new HelpDialogFragment().show( getFragmentManager(), "help" );
	}
	
	/**
	 * Clears all five buttons before pressing one, so only the chosen button is left pressed for
	 * ids 0 to 4, and none is pressed for -1 or any other value. For example, action 4 presses the
	 * stereonet button and unlocks the right drawer; action 0 presses compass and sets
	 * LOCK_MODE_LOCKED_CLOSED, so the right drawer cannot be swiped open.
	 */
	private void updateDrawerState( 
			int action )
	{
		m_currentAction = action;
		m_compassAction.setPressed( false );
		m_notesAction.setPressed( false );
		m_mapAction.setPressed( false );
		m_projectAction.setPressed( false );
		m_stereonetAction.setPressed( false );
		
		switch( m_currentAction )
		{
		case COMPASS_ACTION:
			m_compassAction.setPressed( true );
			break;
		case NOTES_ACTION:
			m_notesAction.setPressed( true );
			break;
		case MAP_ACTION:
			m_mapAction.setPressed( true );
			break;
		case PROJECT_ACTION:
			m_projectAction.setPressed( true );
			break;
		case STEREONET_ACTION:
			m_stereonetAction.setPressed( true );
			break;
		default:
			break;
		}
		
		// the auxiliary drawer is only available on the stereonet
		int lockMode = ( m_currentAction == STEREONET_ACTION ) ? 
			DrawerLayout.LOCK_MODE_UNLOCKED : 
			DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
		m_drawerLayout.setDrawerLockMode( lockMode, GravityCompat.END );
	}
	
	/**
	 * Replaces whatever fragment is in content_frame and tags the new one so the toX methods can
	 * find it by tag. Every caller in this class passes false, so section switches add no
	 * back-stack entries and Back does not step through earlier sections.
	 */
	private void switchFragment(
			Fragment newFragment,
			boolean addToBackStack,
			String tag )
	{
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, newFragment, tag );
		if( addToBackStack )
		{
			transaction.addToBackStack( null );
		}
		transaction.commit();
	} 
}
