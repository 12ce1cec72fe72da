package com.selvevel.fieldmove.clino.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.ColourPickerDialogFragment;
import com.selvevel.fieldmove.clino.map.MapInterface;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.ProjectId;
import com.selvevel.fieldmove.clino.util.ColourUtils;

/**
 * Edits one stored Locality using the location editor. The locality's coordinates are handed to
 * the parent as its "location" argument. Name, description and colour edits are written to the
 * model as they happen.
 */
public class EditLocalityFragment extends EditLocationFragment {

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE MEMBERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 The model manager object for this model manager instance.
	 */
	private ModelManager m_modelManager;

	/**
	 The EditText EditableView object that displays the name for this locality.
	 */
	private EditText m_localityName;

	/**
	 The View object that displays the colour for this locality.
	 */
	private View m_localityColour;

	/**
	 The EditText EditableView object that displays the description for this locality.
	 */
	private EditText m_localityDescription;

	/**
	 Whether the locality information has been changed.
	 */
	private boolean m_hasLocalityChanged = false;

	/**
	 The locality that this fragment shows the information for.
	 */
	private Locality m_locality;

////////////////////////////////////////////////////////////////////////////////////////////////////
// EditLocalityFragment FACTORY METHODS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 Create and return a new instance of EditLocalityFragment with the specified {@linkplain Locality
	 locality} id.
	 @param projectId the {@link com.selvevel.fieldmove.clino.model.ProjectId ProjectId} of the Project to
	 which the Locality with the given {@code localityHash} belongs.
	 @param localityHash the hash that uniquely identifies the locality being edited.
	 @return a {@link EditLocalityFragment EditLocalityFragment} instance.
	 */
	public static EditLocalityFragment newInstance(int projectId, String localityHash) {
		EditLocalityFragment instance = new EditLocalityFragment();
		Bundle args = new Bundle();
		args.putInt("project_id", projectId);
		args.putString("locality_id", localityHash);
		instance.setArguments(args);
		return instance;
	}

	/** Not supported; use {@link #newInstance(int, String) newInstance}(int, String) instead. */
	public static EditLocationFragment newInstance(Location location) {
		// Static methods are hidden, not overridden, so this stops the parent factory being
		// reached through this class's name. onCreate needs a project id and a locality hash and
		// throws without them.
		throw new UnsupportedOperationException("EditLocationFragment does not support this " +
				"super-class method!");
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// FRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Integer.MIN_VALUE marks a missing project id, so 0 and negative ids stay usable.
		int projectId = args.getInt("project_id", Integer.MIN_VALUE);
		String localityHash = args.getString("locality_id");

		if (projectId == Integer.MIN_VALUE) {
			throw new IllegalArgumentException(toString() + " must be provided with a project id.");
		} else if (localityHash == null) {
			throw new IllegalArgumentException(toString() + " must be provided with a locality hash.");
		}

		LocalityId localityId = new LocalityId(localityHash);

		m_modelManager = ModelManager.INSTANCE;
		m_locality = m_modelManager.project(new ProjectId(projectId)).locality(localityId);

		// The locality's position and timestamp become the parent's starting location.
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(m_locality.latitude());
		location.setLongitude(m_locality.longitude());
		location.setTime(m_locality.timeStampMillis());

		// Replace the location bundle with a locality location.
		args.putParcelable("location", location);
		m_model.removeLocationUpdates();

		// This must run after the "location" argument is replaced, because the parent reads that
		// argument here. newInstance writes no "location", so without the replacement the parent
		// would start at latitude 0, longitude 0.
		super.onCreate(savedInstanceState);

		// This runs after super.onCreate so it replaces the parent's mode, which also forces the
		// keyboard visible. Here only resizing is requested.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Replaces the parent's listener before onCreateView and switchMapType register it with
		// the map. Moving the point on the map then also marks the locality as changed.
		m_userDefinedLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				EditLocalityFragment.this.setSnapToMyLocation(false);
				EditLocalityFragment.this.m_location = location;
				updateEditCoordinateViews();
				EditLocalityFragment.this.m_hasLocalityChanged = true;
				EditLocalityFragment.this.m_hasChanged = true;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.edit_activity__edit_locality, container, false);
		MapInterface map = getMap();

		onCreateMapView(view, map);
		// Set the user defined location for the map.
		map.enableUserDefinedLocation(true);
		map.setUserDefinedLocation(m_location);
		map.setUserDefinedLocationListener(m_userDefinedLocationListener);

		onCreateLocationInputViews(view);

		// Name text boxes:
		m_localityName = view.findViewById(R.id.locality_name);
		// Set the text.
		m_localityName.setText(m_locality.name());
		m_localityName.setOnFocusChangeListener(m_localityNameListener);

		m_localityColour = view.findViewById(R.id.locality_colour);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// stored colour must be in a form such as "#RRGGBB".
		m_localityColour.setBackgroundColor(Color.parseColor(m_locality.colour()));
		// The picker gets m_dialogCallback, which reads and writes the locality's colour.
		m_localityColour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColourPickerDialogFragment fragment = new ColourPickerDialogFragment();
				fragment.setColourPickerDialogCallback(m_dialogCallback);
				fragment.show(getFragmentManager(), "colour_picker_dialog");
			}
		});

		m_localityDescription = view.findViewById(R.id.locality_description);
		m_localityDescription.setText(m_locality.description());
		m_localityDescription.setOnFocusChangeListener(m_localityDescriptionListener);

		return view;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// EDITLOCATIONFRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void setVisibleData(MapInterface.VisibleData visibleData) {
		// The requested visibleData is ignored; the map always shows only this locality.
		MapInterface map = getMap();
		// Set visible locality.
		map.setVisibleLocality(m_locality);
		map.setVisibleData(MapInterface.VisibleData.LOCALITY);
	}

	@Override
	public boolean handleDone(Intent data) {
		// The parent returns true only when the position changed. Only then does it write the
		// "location" extra read below.
		if (super.handleDone(data)) {
			Location location = data.getParcelableExtra("location");
			// A non-short-circuit | is used so setLocation always runs, even when other fields
			// already changed.
			m_hasLocalityChanged = m_hasLocalityChanged | m_locality.setLocation(location);
		}

		// Commits name and description even if a field still has focus. Otherwise an edit in the
		// focused field would only be saved on a later focus loss.
		m_localityNameListener.onFocusChange(m_localityName, false);
		m_localityDescriptionListener.onFocusChange(m_localityDescription, false);

		// Reports locality changes only; a moved point counts only if setLocation reports it or
		// the map listener flagged it.
		return m_hasLocalityChanged;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// LISTENERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private View.OnFocusChangeListener m_localityNameListener =
		new View.OnFocusChangeListener() {
		// Commits the name when the field loses focus. handleDone also calls this directly with
		// hasFocus false.
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only do something if {@code v} doesn't have the focus.
			if (hasFocus) return;

			String text = ((EditText)v).getText().toString();

			// Only do something if the text has changed.
			if (text.contentEquals(m_locality.name())) return;

			m_locality.setName(text);
			// The flag is set only if sync reports an update, and an earlier true is never
			// cleared.
			m_hasLocalityChanged |= m_locality.sync();
		}
	};

	private View.OnFocusChangeListener m_localityDescriptionListener =
		new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only do something if {@code v} doesn't have the focus.
			if (hasFocus) return;

			String text = ((EditText)v).getText().toString();

			// Only do something if the text has changed.
			if (text.contentEquals(m_locality.description())) return;

			m_locality.setDescription(text);
			// Same rule as for the name: an earlier true is kept.
			m_hasLocalityChanged |= m_locality.sync();
		}
	};

	private ColourPickerDialogFragment.ColourPickerDialogCallback m_dialogCallback =
		new ColourPickerDialogFragment.ColourPickerDialogCallback() {
		@Override
		public int colour() {
			// Gives the picker the current colour as an int to start from.
			return Color.parseColor(m_locality.colour());
		}

		@Override
		public void setColour(int colourValue) {
			String colour = ColourUtils.parseColour(colourValue);

			m_locality.setColour(colour);
			// The swatch and flag change only when sync succeeds; otherwise the swatch keeps the
			// previous colour.
			if (m_locality.sync()) {
				m_hasLocalityChanged = true;
				m_localityColour.setBackgroundColor(colourValue);
			}
		}
	};
}
