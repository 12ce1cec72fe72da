/*
 * Drives a field compass-clinometer screen: it binds a CompassClino widget to an
 * OrientationListener, shows live azimuth and dip readings, and saves them as a datum through the
 * host activity, which must implement FieldMoveModel. onCreate builds every listener object once
 * in setupListeners, onCreateView finds the views and builds fade animators for them, and
 * onResume/onPause register and unregister listeners and start and stop sensor updates as a pair.
 * Changing the widget's mode fades the readings panel and its buttons in or out, with the logo
 * fading the opposite way. A measure event unlocks the text fields and save button, and a
 * successful save resumes the compass and locks them again.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.AppSettingsActivity;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.listadapters.RockUnitAdapter;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.RockUnitList;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.observable.CommentObservable;
import com.selvevel.fieldmove.clino.observable.DeclinationObservable;
import com.selvevel.fieldmove.clino.observable.LocalityObservable;
import com.selvevel.fieldmove.clino.observable.SymbolObservable;
import com.selvevel.fieldmove.clino.preference.CompassSampleSize;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.widget.CompassClino;
import com.selvevel.widget.RockUnitListView;
import com.selvevel.widget.text.RangeInputFilter;
import com.selvevel.widget.util.OrientationListener;

public class CompassFragment extends LocationAwareFragment
{	
	/**
	 * Compile-time switch for the lifecycle log written in onAttach.
	 */
	private final boolean		enableLogging					= true;
	
	/**
	 * Host activity cast in onAttach; it supplies the symbol, comment, location, declination and
	 * rock unit index, and receives saved datums.
	 */
	private FieldMoveModel		m_model;
	
	// Conventions
	private PlaneConvention		m_planeConvention;
	
	/**
	 * Created in setupListeners and handed to the compass in onCreateView; it gets declination,
	 * calibration and sample size, and its updates run only between onResume and onPause.
	 */
	private OrientationListener	m_orientationListener;

	private CompassClino		m_compass;

	/**
	 * Written by the clino listener, parsed by the save button, and editable only while in save
	 * mode.
	 */
	private EditText			m_azimuthText;

	private EditText			m_dipText;

	private Button				m_saveButton;
	
	private Button				m_localityButton;

	private Button				m_locationButton;

	private RockUnitListView	m_rockUnitView;

	/**
	 * The project's rock unit list, shared with the adapter and used again in onDestroyView.
	 */
	private RockUnitList		m_rockUnits;

	private RockUnitAdapter		m_rockUnitAdapter;

	private Button				m_dataTypeButton;

	private Button				m_commentButton;

	/**
	 * Shown in compass mode; it fades out before the readings fade in and fades in after they fade
	 * out.
	 */
	private ImageView			m_mvLogo;
	
	private LinearLayout		m_orientationDataContainer;

	// Animations
	private Animator			m_mvLogoOut;

	private Animator			m_mvLogoIn;
	
	/**
	 * Each In/Out pair targets one view and is rebuilt in buildAnimations whenever a new view
	 * hierarchy is inflated.
	 */
	private Animator			m_orientationDataIn;
	private Animator			m_orientationDataOut;
	

	private Animator			m_dataTypeButtonIn;
	private Animator			m_dataTypeButtonOut;

	private Animator			m_commentsIn;
	private Animator			m_commentsOut;
	
	private Animator			m_saveButtonIn;
	private Animator			m_saveButtonOut;

	// Listeners
	private CompassClino.OnClinoChangedListener				m_clinoListener;

	private CompassClino.OnModeChangedListener				m_modeListener;

	/**
	 * Switches the fields and save button between save mode and locked mode.
	 */
	private CompassClino.MeasureEventListener				m_measureEventListener;

	private SymbolObservable.OnSymbolChangeListener		m_symbolListener;

	private CommentObservable.OnCommentChangedListener	m_commentListener;

	private RockUnitListView.OnPrimaryItemChangedListener	m_primaryItemListener;

	private View.OnClickListener				m_saveButtonListener;

	// Animation timing
	private int									m_shortAnimTime;
	/**
	 * Read in onCreate so the durations are set before onCreateView builds the animators that use
	 * them.
	 */
	private int									m_mediumAnimTime;

	private LocalityObservable.OnLocalityChangedListener	m_localityListener;

	private DeclinationObservable.OnDeclinationChangedListener	m_declinationListener;

	// Preferences
	private SharedPreferences		m_appPrefs;

	/**
	 * Singleton giving access to the current project and locality.
	 */
	private ModelManager			m_modelManager;
	
	/**
	 * Null until onCreateOptionsMenu runs; enableMyLocation and disableMyLocation check it before
	 * touching menu items.
	 */
	private Menu					m_menu;


	/**
	 * Fails fast with a ClassCastException naming the activity when the host does not implement
	 * FieldMoveModel; m_model must be set here because onCreate reads it through setupListeners.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (enableLogging)
			Log.v("com_selvevel_fieldmove_clino", "LocalityFragment: onAttach");
		
		try 
		{
			m_model = (FieldMoveModel) activity;
		}
		catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString()
					+ " must implement FieldMoveModel");
		}
		
		m_modelManager = ModelManager.INSTANCE;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
		
		getActivity().getActionBar().setDisplayShowTitleEnabled( true );
		
		// Builds the listeners, including the OrientationListener, before onCreateView hands them
		// to the compass.
		setupListeners();
		
		m_shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		m_mediumAnimTime = getResources().getInteger(
				android.R.integer.config_mediumAnimTime);
		
		m_appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		m_planeConvention = PlaneConvention.getPlaneConvention(getActivity());	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Assumes onCreate has already run, because the compass, save button and rock unit view
		// are given listener objects made there.
		View v = inflater.inflate(R.layout.home_activity__compass_fragment, container, false);
		
		m_locationButton = v.findViewById(R.id.location_button);
		
		setLocationButtonText(m_locationButton, m_model.location());
		
		m_locationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent editLocation = EditActivity.editLocation(getActivity());
				editLocation.putExtra("location", m_model.location());
				editLocation.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Request code 3 is the one onActivityResult handles.
				startActivityForResult(editLocation, 3);
				
			}
		});
		
		m_azimuthText = v.findViewById(R.id.txt_azimuth);
		// Azimuth bounds 0 and 359; dip below uses 0 and 90.
		RangeInputFilter filter = new RangeInputFilter(0, 359);
		m_azimuthText.setFilters(new InputFilter[]{filter});
		
		m_dipText = v.findViewById(R.id.txt_dip);
		filter = new RangeInputFilter(0, 90);
		m_dipText.setFilters(new InputFilter[]{filter});
		
		m_orientationDataContainer = v.findViewById(R.id.orientation_data_container);
		
		// Add listeners to compass
		m_compass = v.findViewById(R.id.compass_clino);
		// The clino listener is not attached here; startClinoMode adds it only when clino mode is
		// entered.
		m_compass.setOrientationListener(m_orientationListener);
		m_compass.addOnModeChangedListener(m_modeListener);
		m_compass.addMeasureEventListener(m_measureEventListener);
		
		m_localityButton = v.findViewById(R.id.locality_button);
		Locality locality = m_modelManager.locality();
		// With no current locality the button keeps the text from the layout.
		if (locality != null) {
			m_localityButton.setText(locality.name());
		}
		
		// Data type button and clino mode follow the current symbol
		m_dataTypeButton = v.findViewById(R.id.data_type_button);
		
		Symbol symbol = m_model.symbol();
		
		// Only LINE and PLANE change the mode here; other types leave the widget's mode unchanged,
		// whereas onSymbolChanged maps every non-LINE type to PLANE.
		switch(symbol.symbolType())
		{
		case LINE: m_compass.setClinoMode(CompassClino.ClinoMode.LINEATION); break;
		case PLANE: m_compass.setClinoMode(CompassClino.ClinoMode.PLANE); break;
		default: break;
		}
		
		m_dataTypeButton.setText(symbol.name());
		
		m_commentButton = v.findViewById(R.id.comment_button);
		// The comment must be non-null, since setCommentButtonText calls isEmpty on it.
		setCommentButtonText(m_model.comment());
		
		m_saveButton = v.findViewById(R.id.save_button);
		m_saveButton.setOnClickListener(m_saveButtonListener);
	
		// Set up rock unit list view
		m_rockUnits = m_modelManager.project().rockUnits();
		m_rockUnitAdapter = new RockUnitAdapter(m_rockUnits, getActivity(), R.layout.rock_unit__secondary);
		// Lets the adapter receive change notifications from the project's rock unit list.
		m_modelManager.project().addRockUnitListChangedListener(m_rockUnitAdapter);
		m_rockUnitView = v.findViewById(R.id.rock_unit_list_view);
		m_rockUnitView.setAdapter(m_rockUnitAdapter);
		m_rockUnitView.setPrimaryListItem(m_model.getRockUnitIndex());
		m_rockUnitView.addOnPrimaryItemChangedListener(m_primaryItemListener);
		
		m_mvLogo = v.findViewById(R.id.mv_logo_tag_line);
		
		// Must come after every target view is found, because each animator holds the view it was
		// created for.
		buildAnimations();

		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The adapter registered with the project's units in onCreateView goes with its view.
		m_rockUnits.removeListener(m_rockUnitAdapter);
	}
	
	/**
	 * Sets whether to display the default comment text or the user defined comment
	 */
	private void setCommentButtonText(String commentString) {
		// An empty comment shows the default comment string resource instead of blank text.
		if ( !commentString.isEmpty() ) {
			m_commentButton.setText(commentString);
		} else {
			m_commentButton.setText(R.string.comment);
		}
	}
	
	private void buildAnimations( )
	{		
		m_orientationDataIn = fadeInAnimation(m_orientationDataContainer);
		m_orientationDataOut = fadeOutAnimation(m_orientationDataContainer);
		
		
		m_dataTypeButtonIn = fadeInAnimation(m_dataTypeButton);
		m_dataTypeButtonOut = fadeOutAnimation(m_dataTypeButton);
		
		m_commentsIn = fadeInAnimation(m_commentButton);
		m_commentsOut = fadeOutAnimation(m_commentButton);
		
		m_saveButtonIn = fadeInAnimation(m_saveButton);
		m_saveButtonOut = fadeOutAnimation(m_saveButton);
		
		m_mvLogoIn = fadeInAnimation(m_mvLogo);
		m_mvLogoOut = fadeOutAnimation(m_mvLogo);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.compass_fragment_menu, menu);
		// Kept so the location icon can be swapped later, outside the menu callbacks.
		m_menu = menu;
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// The icon follows the inherited m_useMyLocation flag: found when set, searching
		// otherwise.
		if(m_useMyLocation) {
			m_menu.findItem(R.id.action_my_location).setIcon(R.drawable.ic_device_access_location_found);
		} else {
			m_menu.findItem(R.id.action_my_location).setIcon(R.drawable.ic_device_access_location_searching);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // My-location toggles device location, settings opens AppSettingsActivity, and any other
	    // item goes to the superclass.
	    switch (item.getItemId()) 
	    {
	        case R.id.action_my_location:
	            toggleMyLocation();
	            return true;
	        case R.id.action_settings:
	        	Intent intent = new Intent( getActivity(), AppSettingsActivity.class );
	        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            startActivity( intent );
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void enableMyLocation() {
		super.enableMyLocation();
		
		if(m_menu == null)
			return;

		// Reached only after the menu exists; before that only the superclass state changes.
		m_menu.findItem(R.id.action_my_location).setIcon(R.drawable.ic_device_access_location_found);
	}
	
	@Override 
	protected void disableMyLocation() {
		super.disableMyLocation();
	
		if(m_menu == null)
			return;
		
		// When m_menu is null, the early return also skips this icon change and the location
		// button refresh below.
		m_menu.findItem(R.id.action_my_location).setIcon(R.drawable.ic_device_access_location_searching);
		
		setLocationButtonText(m_locationButton, m_model.location());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Update conventions
		m_planeConvention = PlaneConvention.getPlaneConvention(getActivity());
		
		// Restart orientation listener;
		m_model.addOnLocationChangedListener(this);
		// Calibration and sample size are reapplied on each resume so changed preferences take
		// effect before updates restart.
		m_orientationListener.setAccelerometerCalibration(getAccelerometerCalibrationValues());
		m_orientationListener.setCompassSampleSize(CompassSampleSize.getValue(getActivity()));
		m_orientationListener.requestUpdates();
		
		addListeners();
		// The symbols editor and the unit list may have changed the current symbol and unit
		m_symbolListener.onSymbolChanged(m_model.symbol());
		m_rockUnitView.setPrimaryListItem(m_model.getRockUnitIndex());
	}
	
	private float [] getAccelerometerCalibrationValues()
	{
		// Each axis defaults to 0 when no calibration value has been stored.
		return new float[]{
				m_appPrefs.getFloat("prefs_user_acclerometer_calibration_x", 0), 
				m_appPrefs.getFloat("prefs_user_acclerometer_calibration_y", 0),
				m_appPrefs.getFloat("prefs_user_acclerometer_calibration_z", 0)
				};
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 3 :
        	// The result Intent is read without a null check, so any result other than these two
        	// codes must carry data.
        	if(resultCode != Activity.RESULT_CANCELED && resultCode != EditActivity.DATA_NOT_CHANGED ) {
        		// A missing flag defaults to true, which switches to device location; false means
        		// an explicit location was chosen and is passed back in the "location" extra.
        		boolean editLocation =  data.getBooleanExtra("ACTION_EDIT_LOCATION", true);
        		if(editLocation)
        			enableMyLocation();
        		else {
        			Location location = data.getParcelableExtra("location");
        			setLocation(location);
        		}
        	}
        	break;
        }
    }

	@Override
	public void onPause()
	{
		// Mirrors onResume, so location updates, sensor updates and model listeners stop while the
		// fragment is not in the foreground.
		super.onPause();
		
		// Stop orientation listener
		m_model.removeOnLocationChangedListener(this);
		m_orientationListener.stopUpdates();

		removeListeners();

	}
	
	private void startClinoMode()
	{
		// With shortAnimTime t, the set lasts 2t: the logo fades out over t, then the four views
		// fade in together over the next t.
		AnimatorSet set = new AnimatorSet();
		set.play(m_orientationDataIn)
			.with(m_dataTypeButtonIn)
			.with(m_commentsIn)
			.with(m_saveButtonIn);
		set.play(m_orientationDataIn).after(m_mvLogoOut);
		
		set.addListener(new AnimatorListenerAdapter() {
			
			@Override 
			public void onAnimationStart(Animator animation) {
				// Attached as the set starts, so readings are already updating while the panel
				// fades in.
				m_compass.addOnClinoChangedListener(m_clinoListener);
			}
		});
		
		set.start();
	}
	
	private void startCompassMode()
	{
		AnimatorSet set = new AnimatorSet();
		set.play(m_orientationDataOut)
			.with(m_dataTypeButtonOut)
			.with(m_commentsOut)
			.with(m_saveButtonOut);
		// Reverse order: the four views fade out together, then the logo fades in, again 2t in
		// total.
		set.play(m_orientationDataOut).before(m_mvLogoIn);
		
		set.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Remove clino listener now the animation is finished
				m_compass.removeOnClinoChangedListener(m_clinoListener);
			}
		});
		
		set.start();
	}
	
	/**
	 * A measure event unlocks the fields so the user can adjust the reading before saving.
	 */
	private void startSaveMode()
	{
		m_saveButton.setEnabled(true);
		
		m_azimuthText.setEnabled(true);
		m_dipText.setEnabled(true);
	}
	
	private void cancelSaveMode()
	{
		m_saveButton.setEnabled(false);
		
		m_azimuthText.setEnabled(false);
		m_dipText.setEnabled(false);
	}
	
	private Animator fadeInAnimation(View view)
	{
		// Animates alpha from its current value to 1, so a partly faded view resumes from where it
		// is.
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(m_shortAnimTime);
		fadeIn.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				View target = (View) ((ObjectAnimator) animation).getTarget();
				if (target != null) {
					// Made visible at the start, because a finished fade-out leaves the view
					// INVISIBLE and it would not show while alpha rises.
					target.setVisibility(View.VISIBLE);
				}
			}
		});
		return fadeIn;
	}
	
	private Animator fadeOutAnimation(View view)
	{
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(m_shortAnimTime);
		fadeOut.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				View target = (View) ((ObjectAnimator) animation).getTarget();
				if (target != null) {
					// INVISIBLE keeps the view's layout space and removes it from drawing and
					// touch once fully transparent.
					target.setVisibility(View.INVISIBLE);
				}
			}
		});
		return fadeOut;
	}
	
	private Animator slideInAnimation(View view)
	{
		AnimatorSet set = new AnimatorSet();
		// With mediumAnimTime m, the slide starts after m and runs for m, finishing 2m after
		// start.
		set.setStartDelay(m_mediumAnimTime);
		
		ObjectAnimator slideIn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0);
		slideIn.setInterpolator(new DecelerateInterpolator());
		slideIn.setDuration(m_mediumAnimTime);
		slideIn.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				View target = (View) ((ObjectAnimator) animation).getTarget();
				if (target != null) {
					target.setVisibility(View.VISIBLE);
				}
			}
		});
		
		set.play(slideIn);
		
		return set;
	}
	
	private Animator slideOutAnimation(View view)
	{
		
		ObjectAnimator slideOut = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 
				view.getTranslationY());
		slideOut.setInterpolator(new AccelerateInterpolator());
		slideOut.setDuration(m_mediumAnimTime);
		slideOut.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				View target = (View) ((ObjectAnimator) animation).getTarget();
				if (target != null) {
					// Hidden once the slide ends, matching the fade-out's end state.
					target.setVisibility(View.INVISIBLE);
				}
			}
		});
		return slideOut;
	}
	
	private void playSaveSuccessfulAnim()
	{
		Toast.makeText(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT).show();
	}
	
	private void playSaveUnsuccessfulAnim()
	{
		Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
	}
	
	private void setupListeners()
	{
		// Built once per fragment instance; later declination changes reach it through
		// m_declinationListener.
		m_orientationListener = new OrientationListener(getActivity());	
		
		float declination = m_model.declination();
		// Applied only when LocationUtils accepts the model's declination; otherwise none is set
		// here.
		if(LocationUtils.isValidDeclination(declination))
			m_orientationListener.setDeclination(declination);
		
		m_clinoListener = new CompassClino.OnClinoChangedListener() {
			
			@Override
			public void onClinoChanged(CompassClino.ClinoMode mode, float azimuth, float dip) {
				
				// The cast truncates toward zero, so 123.9 becomes 123.
				int azimuthInt = (int) azimuth;
				
				if (mode == CompassClino.ClinoMode.PLANE) {
					// Planes are shown as a rotation in the chosen plane convention
					azimuthInt = (int) m_planeConvention.getRotationFromAzimuth(azimuth);
				}
				// Wraps a full turn back to 0: a rotation of 360.4 truncates to 360 and becomes 0,
				// while 359.9 stays 359; a negative value keeps its sign, so -5 stays -5.
				azimuthInt = (int) ((azimuthInt) % (360.f));
				m_azimuthText.setText(Constants.AZIMUTH.format(azimuthInt));
				m_dipText.setText(Constants.DIP.format(dip));

			}
		};
		
		m_modeListener = new CompassClino.OnModeChangedListener()
		{
			@Override
			public void onModeChanged(CompassClino.Mode mode)
			{
				// Any mode other than COMPASS starts clino mode.
				if (mode == CompassClino.Mode.COMPASS)
				{
					startCompassMode(); 
				}
				else
				{
					startClinoMode();
				}
			}
			
		};
		
		m_measureEventListener = new CompassClino.MeasureEventListener() {
			
			@Override
			public void onResume() {
				
				cancelSaveMode();
				
			}
			
			@Override
			public void onMeasureEvent() {
				startSaveMode();
			}
		};
		
		m_symbolListener = new SymbolObservable.OnSymbolChangeListener()
		{
			@Override
			public void onSymbolChanged(Symbol symbol) 
			{	
				// Every symbol type other than LINE puts the clino in PLANE mode.
				switch(symbol.symbolType())
				{
				case LINE: m_compass.setClinoMode(CompassClino.ClinoMode.LINEATION); break;
				default: m_compass.setClinoMode(CompassClino.ClinoMode.PLANE); break;
				}
				m_dataTypeButton.setText(symbol.name());
			}
		};
		
		m_commentListener = new CommentObservable.OnCommentChangedListener()
		{
			@Override
			public void onCommentChanged(String comment) 
			{	
				setCommentButtonText(comment);
			}  
		};
		
		m_primaryItemListener = new RockUnitListView.OnPrimaryItemChangedListener() {
			
			@Override
			public void onPrimaryItemChanged(Object primaryItem) {
				// Items from the rock unit adapter are expected to be RockUnit instances; any
				// other type throws ClassCastException here.
				m_model.setRockUnit((RockUnit) primaryItem);
			}
		};
		
		m_saveButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String dipString = m_dipText.getText().toString();
				String azimuthString = m_azimuthText.getText().toString();
				
				// Either field left blank fails the save without calling the model.
				if(dipString.isEmpty() || azimuthString.isEmpty()) {
					playSaveUnsuccessfulAnim();
					return;
				}
				
				float dip = Float.parseFloat(dipString);
				float azimuth = Float.parseFloat(azimuthString);
				
				// The model takes dip first, then azimuth; on failure the fields stay enabled so
				// the user can retry.
				if(m_model.createDatum(dip, azimuth))
				{
					m_compass.resume();
					cancelSaveMode();
					playSaveSuccessfulAnim();
					
				} else {
					playSaveUnsuccessfulAnim();
				}
			}
		};
		
		m_localityListener = new LocalityObservable.OnLocalityChangedListener() {
			
			@Override
			public void onLocalityChanged(Locality locality) {
				// The locality passed in must be non-null, since its name is read without a check.
				m_localityButton.setText(locality.name());
			}
		};
		
		m_declinationListener = new DeclinationObservable.OnDeclinationChangedListener() {
			
			@Override
			public void onDeclinationChanged(float declination) {
				m_orientationListener.setDeclination(declination);
			}
		};
	}

	/**
	 * Each registration here has a matching removal in removeListeners; the two must change
	 * together to keep onResume and onPause balanced.
	 */
	private void addListeners() {
		
		m_model.addOnSymbolChangeListener(m_symbolListener);
		m_model.addOnCommentChangedListener(m_commentListener);
		m_rockUnitView.addOnPrimaryItemChangedListener(m_primaryItemListener);
		m_model.addOnLocalityChangedListener(m_localityListener);
		m_model.addOnDeclinationChangedListener(m_declinationListener);
	}
	
	private void removeListeners() {
		
		m_model.removeOnSymbolChangeListener(m_symbolListener);
		m_model.removeOnCommentChangedListener(m_commentListener);
		m_rockUnitView.removeOnPrimaryItemChangedListener(m_primaryItemListener);
		m_model.removeOnLocalityChangedListener(m_localityListener);
		m_model.removeOnDeclinationChangedListener(m_declinationListener);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Called by the model while this fragment is registered, which is only between onResume
		// and onPause.
		setLocationButtonText(m_locationButton, location);
	}
}
