/*
 * Hosts a single create or edit fragment in content_frame, chosen by the intent's action. Callers
 * build intents with the static factory methods, which set an action string and any extras;
 * onCreate matches that string to one of the onX methods, each of which reads and checks its
 * extras, builds the fragment and commits a replace. When the done button is handled, the current
 * fragment, which must implement DoneButtonHandler, fills a result intent and reports whether data
 * changed, and that becomes the activity result.
 */
package com.selvevel.fieldmove.clino.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.fragments.CreateNoteFragment;
import com.selvevel.fieldmove.clino.fragments.EditDatumFragment;
import com.selvevel.fieldmove.clino.fragments.EditLocalityFragment;
import com.selvevel.fieldmove.clino.fragments.EditLocationFragment;
import com.selvevel.fieldmove.clino.fragments.EditMapListFragment;
import com.selvevel.fieldmove.clino.fragments.EditSymbolsFragment;
import com.selvevel.fieldmove.clino.fragments.ProjectFragment;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;

public class EditActivity extends DoneButtonActivity
{
	/**
	 * These codes start at 1, the value of RESULT_FIRST_USER, so neither equals RESULT_CANCELED
	 * (0), which the caller receives if the activity ends before handleDone has set a result.
	 */
	public static final int DATA_CHANGED = 1;
	public static final int DATA_NOT_CHANGED = 2;
	
	public static Intent createNote(
			Context 	packageContext )
	{
		// Only the action is set; onCreateNote reads no extras.
		return( new Intent( "ACTION_CREATE_NOTE", null, packageContext, EditActivity.class ));
	}
	
	public static Intent createImage(
			Context 	packageContext,
			Uri			imagePath )
	{
		Intent intent = new Intent( "ACTION_CREATE_IMAGE", null, packageContext, EditActivity.class );
		// createStereonet stores its uri under the same image_uri key, so only the action tells
		// the two apart.
		intent.putExtra( "image_uri", imagePath );
		return( intent );
	}
	
	public static Intent createStereonet(
			Context 	packageContext,
			Uri			stereonetPath )
	{
		Intent intent = new Intent( "ACTION_CREATE_STEREONET", null, packageContext, EditActivity.class );
		intent.putExtra( "image_uri", stereonetPath );
		return( intent );
	}
	
	public static Intent editDatum(
			Context		packageContext,
			Locality	locality,
			Datum		datum )
	{
		Intent intent = new Intent( "ACTION_EDIT_DATUM", null, packageContext, EditActivity.class );
		// onEditDatum reads both hashes back with getString and the type with getInt, default -1;
		// Datum.dataType turns the ordinal back into a type.
		intent.putExtra( "locality_id", locality.id.hash );
		intent.putExtra( "datum_id", datum.id.hash );
		intent.putExtra( "datum_type", datum.dataType().ordinal() );
		return( intent );
	}
	
	public static Intent editLocality(
			Context 	packageContext,
			Locality	locality )
	{
		Intent intent = new Intent( "ACTION_EDIT_LOCALITY", null, packageContext, EditActivity.class );
		// onEditLocality reads this back with getInt and falls back to the current project's id
		// when it is absent.
		intent.putExtra( "project_id", locality.projectId.id );
		intent.putExtra( "locality_id", locality.id.hash );
		return( intent );
	}
	
	public static Intent editLocation(
			Context packageContext )
	{
		// No location is passed; onEditLocation uses the activity's location() at creation time.
		return( new Intent( "ACTION_EDIT_LOCATION", null, packageContext, EditActivity.class ));
	}
	
	public static Intent editLocation(
			Context 	packageContext, 
			Location	location )
	{
		Intent intent = new Intent( "ACTION_EDIT_SPECIFIC_LOCATION", null, packageContext, EditActivity.class );
		// Stored as a Parcelable and read back with a cast in onEditSpecificLocation.
		intent.putExtra( "location", location );
		return( intent );
	}
	
	public static Intent editProject( 
			Context packageContext, 
			int projectId )
	{
		Intent intent = new Intent( "ACTION_EDIT_PROJECT", null, packageContext, EditActivity.class );
		// onEditProject treats Integer.MIN_VALUE as the missing-id sentinel, so that one value
		// cannot be passed as a real id.
		intent.putExtra( "project_id", projectId );
		return( intent );
	}
	
	public static Intent editMapList(
			Context packageContext  )
	{
		return( new Intent( "ACTION_EDIT_MAP_LIST", null, packageContext, EditActivity.class ));
	}
	
	public static Intent editSymbols(
			Context packageContext )
	{
		return( new Intent( "ACTION_EDIT_SYMBOLS", null, packageContext, EditActivity.class ));
	}
	
	/**
	 * Implemented by the hosted fragments: handleDone writes any output into the given intent and
	 * returns true only when data changed.
	 */
	public interface DoneButtonHandler
	{
		public boolean handleDone( Intent result );
	}
	
	@Override
	public void onCreate(
			Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.edit_activity__main );
		
		// On recreation the fragment manager restores the hosted fragment itself; dispatching
		// again would replace it with a fresh one.
		if( savedInstanceState != null )
		{
			return;
		}
		
		String action = getIntent().getAction();
		if( action == null )
		{
			throw new IllegalArgumentException( this.toString() + " must be provided with an action. See the source for available actions." );
		}
		
		// Action strings must match the factory methods exactly, since equals is case-sensitive.
		if( action.equals( "ACTION_CREATE_NOTE" ))
		{
			onCreateNote();
		}
		else if( action.equals( "ACTION_CREATE_IMAGE" ))
		{
			onCreateImage();
		}
		else if( action.equals( "ACTION_CREATE_STEREONET" ))
		{
			onCreateStereonet();
		}
		else if( action.equals( "ACTION_EDIT_DATUM" ))
		{
			onEditDatum();
		}
		else if( action.equals( "ACTION_EDIT_LOCALITY" ))
		{
			onEditLocality();
		}
		else if( action.equals( "ACTION_EDIT_LOCATION" ))
		{
			onEditLocation();
		}
		else if( action.equals( "ACTION_EDIT_SPECIFIC_LOCATION" ))
		{
			onEditSpecificLocation();
		}
		else if( action.equals( "ACTION_EDIT_PROJECT" ))
		{
			onEditProject();
		}
		else if( action.equals( "ACTION_EDIT_MAP_LIST" ))
		{
			onEditMapList();
		}
		else if( action.equals( "ACTION_EDIT_SYMBOLS" ))
		{
			onEditSymbols();
		}
		else
		{
			throw new UnsupportedOperationException( this.toString() + " cannot handle the action provided: '" + action + "'" );
		}
	}

	private void onCreateNote()
	{
		// create fragment
		CreateNoteFragment fragment = new CreateNoteFragment();
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// No tag is given; handleDone finds the fragment by container id instead.
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onCreateImage()
	{
		// get the extras
		Bundle extras = getIntent().getExtras();
		
		// get the image uri
		Uri imgPath = extras.getParcelable( "image_uri" );
		if( imgPath == null )
		{
			throw new IllegalArgumentException( "ACTION_CREATE_IMAGE must be provided with a uri containing the path to the image." );
		}
		
		// create fragment
		CreateNoteFragment fragment = CreateNoteFragment.createImage( imgPath );
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onCreateStereonet()
	{
		// get the extras
		Bundle extras = getIntent().getExtras();
		
		// get the stereonet uri
		Uri stereonet = extras.getParcelable( "image_uri" );
		if( stereonet == null )
		{
			throw new IllegalArgumentException( "ACTION_CREATE_STEREONET must be provided with a uri containing the path to the stereonet image." );
		}
		
		// create the fragment
		CreateNoteFragment fragment = CreateNoteFragment.createStereonet( stereonet );
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditDatum()
	{
		// get the extras
		Bundle extras = getIntent().getExtras();
		
		// get datum and type
		String localityHash = extras.getString( "locality_id" );
		String datumHash = extras.getString( "datum_id" );
		// -1 marks a missing type because ordinals start at 0.
		int datumTypeInt = extras.getInt( "datum_type", -1 );
		if(( localityHash == null ) || 
		   ( datumHash == null ) ||
		   ( datumTypeInt == -1 ))
		{
			throw new IllegalArgumentException( "ACTION_EDIT_DATUM must be provided with a valid locality hash, datum hash and datum type." );
		}
		
		// create and launch fragment
		Fragment fragment = null;
		Datum.DataType datumType = Datum.dataType( datumTypeInt );
		switch( datumType )
		{
     	// Planes and lineations open the datum editor; images and annotations reopen the note
     	// editor on the existing datum.
     	case PLANE:
    	case LINEATION:
		{
    		fragment = EditDatumFragment.newInstance( localityHash, datumHash );
    		break;
		}
    	case IMAGE:
    	case ANNOTATION:
		{
    		fragment = CreateNoteFragment.editNote( localityHash, datumHash );
    		break;
		}
    	default:
		{
    		// Any other type shows a short toast and returns with content_frame empty, so a later
    		// handleDone finds no fragment and sets no result.
    		Toast.makeText( this, "Data type unkown or not implemented!", Toast.LENGTH_SHORT ).show();
    		return;
		}
		}

		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditLocality()
	{
		// get the hash from the extras
		Bundle extras = getIntent().getExtras();
		// The default applies only when the intent has no project_id.
		int projectId = extras.getInt( "project_id", m_modelManager.project().id.id );
		String localityHash = extras.getString( "locality_id" );
		if( localityHash == null )
		{
			throw new IllegalArgumentException( "ACTION_EDIT_LOCALITY must be provided with a valid locality hash." );
		}
		
		// create the fragment
		EditLocalityFragment fragment = EditLocalityFragment.newInstance( projectId, localityHash );
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditLocation()
	{
		// create the fragment
		EditLocationFragment fragment = EditLocationFragment.newInstance( location() );
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditSpecificLocation()
	{
		// get the location in question
		Location location = ( Location )getIntent().getExtras().get( "location" );
		// get returns null when the key is absent, which this check turns into an exception.
		if( location == null )
		{
			throw new IllegalArgumentException( "ACTION_EDIT_SPECIFIC_LOCATION must be provided with a location to edit." );
		}
		
		// create the fragment
		EditLocationFragment fragment = EditLocationFragment.newInstance( location );
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditProject()
	{
		// collect the project id
		int projectId = getIntent().getExtras().getInt( "project_id", Integer.MIN_VALUE );
		if( projectId == Integer.MIN_VALUE )
		{
			throw new IllegalArgumentException( "ACTION_EDIT_PROJECT must be provided with a valid project id." );
		}
		
		ProjectFragment fragment = ProjectFragment.newInstance( projectId );
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditMapList()
	{
		EditMapListFragment fragment = new EditMapListFragment();
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	private void onEditSymbols()
	{
		EditSymbolsFragment fragment = new EditSymbolsFragment();
		
		// set up the transaction
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace( R.id.content_frame, fragment );
		transaction.commit();
	}
	
	/**
	 * Finds the hosted fragment by container id, lets it fill a fresh result intent, and sets
	 * DATA_CHANGED with that intent or DATA_NOT_CHANGED with no data. With no fragment in the
	 * frame nothing is set, so the caller gets any earlier result, by default RESULT_CANCELED.
	 */
	@Override
	protected void handleDone()
	{
		// find the current fragment
		Fragment fragment = getFragmentManager().findFragmentById( R.id.content_frame );
		
		// if the fragment is invalid, then we can't do anything
		if( fragment == null )
		{
			return;
		}
		
		// check if fragment is capable of being notified when done-button is invoked
		
		try
		{
			// cast or fail
			DoneButtonHandler handler = ( DoneButtonHandler )fragment;
			
			// create intent
			Intent result = new Intent();
			
			// let the fragment handle done and report whether data changed
			if( handler.handleDone( result ))
			{
				setResult( DATA_CHANGED, result );
			}
			else
			{
				setResult( DATA_NOT_CHANGED );
			}
		}
		catch( ClassCastException e )
		{
			// Rethrown with the fragment's name in the message, so the failing fragment class
			// shows in the error.
			throw new ClassCastException( fragment.toString() + " must implement DoneButtonHandler" );
		}
	}
}
