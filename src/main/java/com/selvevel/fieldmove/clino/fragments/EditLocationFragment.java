package com.selvevel.fieldmove.clino.fragments;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.map.MapInterface;
import com.selvevel.widget.EditCoordinate;

/**
 * Fragment for editing a location, either on the map or through the latitude and longitude inputs.
 */
public class EditLocationFragment extends ClinoMapFragment implements EditActivity.DoneButtonHandler {

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE STATIC CONSTANTS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final double MVE_LAT = 55.862444;
	private static final double MVE_LONG = -4.257111;

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE MEMBERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Instruction text view. */
	private TextView m_instructionsView;

	/** Editable latitude EditText view. */
	private EditCoordinate m_editLatitude;
	/** Editable longitude EditText view. */
	private EditCoordinate m_editLongitude;

	/** Whether any information has been changed. */
	protected boolean m_hasChanged = false;

	/** Location object. */
	protected Location m_location;

	private Menu m_menu;

////////////////////////////////////////////////////////////////////////////////////////////////////
// EditLocationFragment FACTORY METHODS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 Create and return a new instance of EditLocationFragment given the specified {@linkplain
	 Location location}.
	 @param location the location that this fragment shows the information for.
	 @return a {@link EditLocationFragment EditLocationFragment} instance.
	 */
	public static EditLocationFragment newInstance(Location location) {
		EditLocationFragment instance = new EditLocationFragment();
		Bundle args = new Bundle();
		args.putParcelable("location", location);
		instance.setArguments(args);

		return instance;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// FRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Enables the options menu, sets the soft input mode and reads the location from the arguments.
	 *
	 * @param savedInstanceState the saved instance state of this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The keyboard is kept visible so coordinates can be typed at once. EditLocalityFragment
		// replaces this mode after calling super.onCreate.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Grab the location.
		Bundle arguments = getArguments();
		// A missing bundle is an error. A bundle without a "location" is allowed and falls back
		// below.
		if (arguments == null) {
			throw new IllegalArgumentException(toString() + " must be provided with a Bundle containing" +
					" a Location");
		}
		m_location = arguments.getParcelable("location");

		if(m_location == null) {
			// Without a given location the editor starts at latitude 0, longitude 0, so m_location
			// is never null after onCreate.
			m_location = new Location(LocationManager.PASSIVE_PROVIDER);
			m_location.setLatitude(0f);
			m_location.setLongitude(0f);
		}
	}

	/**
	 * Inflates the layout and sets up the map and the coordinate input views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.edit_activity__edit_location, container, false);
		MapInterface map = getMap();

		onCreateMapView(view, map);
		// Set the user defined location for the map.
		map.enableUserDefinedLocation(true);
		map.setUserDefinedLocation(m_location);
		map.setUserDefinedLocationListener(m_userDefinedLocationListener);

		onCreateLocationInputViews(view);

		return view;
	}

	/**
	 * Initialise the contents of the options menu.
	 *
	 * @param menu The options menu in which you place your items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_location_menu, menu);
		m_menu = menu;
		super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// FIELDMOVEFRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// A device fix replaces the edited location only while snapping is on. Any manual edit
		// turns snapping off, so later fixes leave the user's choice alone.
		if (isSnapToMyLocationEnabled()) {
			m_location = location;
			updateEditCoordinateViews();
		}
	}

	/**
	 * The argument is ignored; a plain location editor shows no model data.
	 */
	@Override
	public void setVisibleData(MapInterface.VisibleData visibleData) {
		// Show no model data on the map.
		getMap().setVisibleData(MapInterface.VisibleData.NONE);
	}

	/**
	 * Re-registers the user-defined location and listener after every map type switch, so the map
	 * in use keeps reporting moves here. The current point is not set again.
	 */
	@Override
	protected void switchMapType(int type) {
		super.switchMapType(type);
		MapInterface map = getMap();
		map.enableUserDefinedLocation(true);
		map.setUserDefinedLocationListener(m_userDefinedLocationListener);
	}

	@Override
	public boolean handleDone(Intent data) {
		// Nothing is written to data when unchanged. Subclasses rely on true meaning the
		// "location" extra exists.
		if (!m_hasChanged) return false;

		// While snapping, the device fix is passed as it is, keeping its own time and other
		// fields. Otherwise a new location carries only the coordinates, stamped with the current
		// time.
		boolean isEditingActualLocation = isSnapToMyLocationEnabled();

		Location location;
		if (isEditingActualLocation) {
			location = m_location;
		} else {
			location = new Location(LocationManager.PASSIVE_PROVIDER);
			location.setLatitude(m_location.getLatitude());
			location.setLongitude(m_location.getLongitude());
			location.setTime(ModelActivity.currentTime());
		}

		// Tells the receiver whether the device position or a user-chosen one was edited.
		data.putExtra("ACTION_EDIT_LOCATION", isEditingActualLocation);
		data.putExtra("location", location);

		return true;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// PROTECTED METHODS
////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void onCreateLocationInputViews(View view) {
		// Needs the inflated layout. It binds both coordinate fields and fills them;
		// updateEditCoordinateViews depends on that binding.
		m_instructionsView = view.findViewById(R.id.instructions);

		m_editLatitude = view.findViewById(R.id.edit_latitude);
		m_editLatitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The instruction text follows the focused field; losing focus leaves the last
				// text shown.
				if (!hasFocus) return;
				m_instructionsView.setText(R.string.latitude_instructions);
			}
		});

		m_editLongitude = view.findViewById(R.id.edit_longitude);
		m_editLongitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) return;
				m_instructionsView.setText(R.string.longitude_instructions);
			}
		});

		updateEditCoordinateViews();
	}

	/**
	 * Copies m_location into both fields, which must already be bound by
	 * onCreateLocationInputViews. A null location leaves the fields unchanged.
	 */
	protected void updateEditCoordinateViews() {
		if (m_location == null) return;

		// Detach the listeners so that setting the values is not taken as a user edit.
		m_editLatitude.removeOnChangedListener(m_editLatitudeListener);
		m_editLongitude.removeOnChangedListener(m_editLongitudeListener);
		m_editLatitude.setCoordinate(m_location.getLatitude());
		m_editLongitude.setCoordinate(m_location.getLongitude());
		m_editLatitude.addOnChangedListener(m_editLatitudeListener);
		m_editLongitude.addOnChangedListener(m_editLongitudeListener);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// LISTENERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private EditCoordinate.OnChangedListener m_editLatitudeListener = new EditCoordinate.OnChangedListener() {
		@Override
		public void onCoordinateChanged(EditCoordinate.Mode mode, double newCoord) {
			// Typing a coordinate turns snapping off so the next device fix does not overwrite it.
			// m_location is changed in place and pushed to the map.
			EditLocationFragment.this.setSnapToMyLocation(false);
			EditLocationFragment.this.m_location.setLatitude(newCoord);
			EditLocationFragment.this.getMap().setUserDefinedLocation(m_location);
			EditLocationFragment.this.m_hasChanged = true;
		}
	};

	private EditCoordinate.OnChangedListener m_editLongitudeListener = new EditCoordinate.OnChangedListener() {
		@Override
		public void onCoordinateChanged(EditCoordinate.Mode mode, double newCoord) {
			EditLocationFragment.this.setSnapToMyLocation(false);
			EditLocationFragment.this.m_location.setLongitude(newCoord);
			EditLocationFragment.this.getMap().setUserDefinedLocation(m_location);
			EditLocationFragment.this.m_hasChanged = true;
		}
	};

	/**
	 * This field is protected so subclasses can replace it. onCreateView and switchMapType
	 * register whatever it holds at that moment. The map's location object replaces m_location.
	 */
	protected LocationListener m_userDefinedLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setSnapToMyLocation(false);
			m_location = location;
			updateEditCoordinateViews();
			m_hasChanged = true;
		}
	};
}
