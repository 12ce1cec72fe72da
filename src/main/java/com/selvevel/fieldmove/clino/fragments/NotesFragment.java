/*
 * Shows the project's localities as a sectioned list, with the current locality first and each
 * locality's data items below its header row, under a radio-group header that filters which data
 * types appear. A tap opens the editor for the datum or locality under the finger, and a long tap
 * offers deletion through a dialog whose callback rebuilds or refreshes the list. Menu actions
 * start camera, gallery, note and settings flows, and onActivityResult routes each result by
 * request code, so a captured or picked photo goes on to create an image item. The list is rebuilt
 * from the model in onCreate, after a locality is deleted and when the activity reports a locality
 * change, which is listened for only between onResume and onPause. The filter choice and the
 * measurement flag persist in a private preferences file.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.AppSettingsActivity;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.dialogs.DeleteDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.LocalityListDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.LocalityAdapter;
import com.selvevel.fieldmove.clino.listadapters.LocalityHeaderAdapter;
import com.selvevel.fieldmove.clino.listadapters.ProjectAdapter;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Datum.DataType;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.observable.LocalityObservable;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

public class NotesFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DeleteDialogFragment.OnDeleteListener {

	/**
	 * The two filter sets passed to setVisibleDataTypes; passing null instead shows every data
	 * type.
	 */
	private static final Set<DataType> NOTES = EnumSet
			.of(DataType.ANNOTATION, DataType.IMAGE);
	private static final Set<DataType> DATA = EnumSet.of(DataType.PLANE,
			DataType.LINEATION);

	/**
	 * Holds the filter choice as an int (0 all, 1 data, 2 notes) and the show-measurements flag.
	 */
	private SharedPreferences m_privatePrefs;
	private ProjectAdapter m_listAdapter;
	/**
	 * Mirrors the section order of m_listAdapter, with the current locality at index 0 and the
	 * others in project order; parseLocality and parseDatum walk it to map list positions, so it
	 * must always be rebuilt together with the sections.
	 */
	private ArrayList<LocalityAdapter> m_localityAdapters;
	private ModelManager m_modelManager;
	/**
	 * Set by getNewPhoto before the camera starts, or replaced by the project copy of a gallery
	 * pick, and read when the result arrives.
	 */
	private Uri m_photoUri;
	private File m_photoFile;

	private FieldMoveModel m_model;

	/**
	 * Uses getView(), so it must only run while the view exists; onResume and onPause bound its
	 * registration.
	 */
	private LocalityObservable.OnLocalityChangedListener m_localityListener = new LocalityObservable.OnLocalityChangedListener() {
		@Override
		public void onLocalityChanged(Locality locality) {
			populateLocalityList();
			m_listAdapter.notifyDataSetChanged();
			// The list reads the view type count, which grows with the sections, only on setAdapter.
			((ListView) getView().findViewById(android.R.id.list)).setAdapter(m_listAdapter);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// The cast fails with ClassCastException when the activity does not implement
			// FieldMoveModel, and it is rethrown naming the activity.
			m_model = (FieldMoveModel) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FieldMoveModel");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		m_modelManager = ModelManager.INSTANCE;

		// The locality count is only a capacity hint; the current locality may or may not be one
		// of the project's localities.
		m_localityAdapters = new ArrayList<LocalityAdapter>(m_modelManager
				.project().localityCount());

		m_listAdapter = new ProjectAdapter(getActivity(),
				new LocalityHeaderAdapter(getActivity(),
						R.layout.notes__locality_item, R.id.locality_name));
		// With headers enabled each section adds one header row before its items, which the
		// position arithmetic in parseLocality and parseDatum relies on.
		m_listAdapter.setHeadersEnabled(true);

		// Must be read before populateLocalityList, which reads the measurement flag and the
		// filter from it.
		m_privatePrefs = getActivity().getSharedPreferences("prefs_private",
				Context.MODE_PRIVATE);

		populateLocalityList();
	}

	private void populateLocalityList() {
		// Both lists are cleared together so the adapter index and section index stay aligned.
		m_localityAdapters.clear();
		m_listAdapter.clear();
		// Create locality adapters for each locality, plus the default
		// "current locality" at the top.
		Locality currentLocality = m_modelManager.locality();
		LocalityAdapter localityAdapter = new LocalityAdapter(getActivity(),
				currentLocality, m_listAdapter);
		m_localityAdapters.add(localityAdapter);
		m_listAdapter.addSection(currentLocality, localityAdapter);

		int nbLocalities = m_modelManager.project().localityCount();
		for (int i = 0; i < nbLocalities; ++i) {
			Locality l = m_modelManager.project().locality(i);
			// Skips the current locality, which was already added at the top, so it never appears
			// twice.
			if (!m_modelManager.isCurrentLocality(l)) {
				localityAdapter = new LocalityAdapter(getActivity(),
						l, m_listAdapter);
				m_localityAdapters.add(localityAdapter);
				m_listAdapter.addSection(l, localityAdapter);
			}
		}
		// New sections start without a visibility setting, so the stored choice is applied again
		// after each rebuild; the flag defaults to true.
		setMeasurementDataVisible(m_privatePrefs.getBoolean(
				"prefs_private_show_measurements", true));
	}

	/**
	 * Hiding measurements forces NOTES whatever the filter says; showing them restores the stored
	 * filter, so filter 1 gives DATA and filter 0 gives null. The flag is written only when it
	 * differs from the stored value.
	 */
	private void setMeasurementDataVisible(boolean show) {
		if (show) {
			// The filter's stored choice (0 all, 1 data, 2 notes) decides; a null set shows every
			// data type.
			int filter = m_privatePrefs.getInt("prefs_private_notes_filter", 0);
			m_listAdapter.setVisibleDataTypes(filter == 1 ? DATA : filter == 2 ? NOTES : null);
		} else {
			m_listAdapter.setVisibleDataTypes(NOTES);
		}
		if (m_privatePrefs.getBoolean("prefs_private_show_measurements", true) != show)
			m_privatePrefs.edit()
					.putBoolean("prefs_private_show_measurements", show)
					.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notes__list_view, container,
				false);

		ListView listView = view.findViewById(android.R.id.list);

		// Inflate the data filter and initialise its listener
		RadioGroup radioFilter = (RadioGroup) inflater.inflate(
				R.layout.part__data_filter, null);
		// Each choice applies its type set at once and stores its code, so later rebuilds and the
		// next onCreateView restore it.
		radioFilter
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.filter_notes:
							m_listAdapter.setVisibleDataTypes(NOTES);
							m_privatePrefs.edit()
									.putInt("prefs_private_notes_filter", 2)
									.commit();
							break;
						case R.id.filter_data:
							m_listAdapter.setVisibleDataTypes(DATA);
							m_privatePrefs.edit()
									.putInt("prefs_private_notes_filter", 1)
									.commit();
							break;
						case R.id.filter_all:
						default:
							m_listAdapter.setVisibleDataTypes(null);
							m_privatePrefs.edit()
									.putInt("prefs_private_notes_filter", 0)
									.commit();
						}
					}
				});
		// The listener is attached first, so checking the stored button also applies that filter
		// to the adapter and writes the same value back.
		int filter = m_privatePrefs.getInt("prefs_private_notes_filter", 0);
		switch (filter) {
		case 2:
			RadioButton b = (RadioButton) radioFilter
					.findViewById(R.id.filter_notes);
			b.setChecked(true);
			break;
		case 1:
			b = radioFilter.findViewById(R.id.filter_data);
			b.setChecked(true);
			break;
		case 0:
		default:
			b = radioFilter.findViewById(R.id.filter_all);
			b.setChecked(true);
			break;
		}
		// The header takes list position 0, which shifts every section row down by one in the
		// click handlers.
		listView.addHeaderView(radioFilter);
		// Assign adapter to ListView
		listView.setAdapter(m_listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtract one because the filter radio group is added as a list header and sits at
		// position 0, so the section arithmetic starts at the first locality header. The header
		// itself is no item.
		if (position == 0)
			return;
		// A null datum means the tap landed on a locality header row, so the locality editor opens
		// instead.
		Locality locality = parseLocality(position - 1);
		Datum datum = parseDatum(position - 1);
		Intent intent;
		if (datum != null) {
			intent = EditActivity.editDatum(getActivity(), locality, datum);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_EDIT_DATUM);
		} else {
			intent = EditActivity.editLocality(getActivity(), locality);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_EDIT_LOCALITY);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position == 0)
			return false;
		Locality locality = parseLocality(position - 1);
		Datum datum = parseDatum(position - 1);
		if (datum != null) {
			DialogFragment df = DeleteDialogFragment.deleteDatum(datum, this);
			df.show(getFragmentManager(), "delete_datum");
			return true;
		} else if (locality != null) {
			// The current locality cannot be deleted; returning false leaves the long click
			// unconsumed.
			if (m_modelManager.isCurrentLocality(locality))
				return false;
			DialogFragment df = DeleteDialogFragment.deleteLocality(locality,
					this);
			df.show(getFragmentManager(), "delete_locality");
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_EDIT_DATUM:
			// Only RESULT_CANCELED and DATA_CHANGED lead to a refresh here; any other result code
			// returns at once.
			if (resultCode != Activity.RESULT_CANCELED && resultCode != EditActivity.DATA_CHANGED)
				return;
			m_listAdapter.notifyDataSetChanged();
			return;
		case REQUEST_CREATE_ITEM:
		case REQUEST_EDIT_LOCALITY:
			// New notes, new images and locality edits refresh the list only when the editor
			// reports DATA_CHANGED.
			if (resultCode == EditActivity.DATA_CHANGED)
				m_listAdapter.notifyDataSetChanged();
			return;
		case REQUEST_GET_NEW_PHOTO:
		case REQUEST_GET_EXISTING_PHOTO:
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			// A new camera photo already has m_photoUri from getNewPhoto, while a gallery pick is
			// resolved here through the media DATA column to a file path and copied into the
			// project's images.
			if (requestCode == REQUEST_GET_EXISTING_PHOTO) {
				Uri imageUri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Get the cursor
				Cursor cursor = getActivity().getContentResolver().query(
						imageUri, filePathColumn, null, null, null);
				// Move to first row
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

				// Without a path column or a path there is nothing to copy, and m_photoUri is null.
				String imagePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
				m_photoUri = imagePath == null ? null
						: PathHandler.copyToProjectImages(Uri.parse(imagePath), m_modelManager.project());

				cursor.close();
			}
			if (resultCode == Activity.RESULT_CANCELED)
				return;
			if (m_photoUri == null) {
				Log.e("com_selvevel_fieldmove_clino", "Null photo URI");
				return;
			}
			// The image item is created under REQUEST_CREATE_ITEM, so its result comes back
			// through the refresh branch above.
			Intent intent = EditActivity.createImage(getActivity(), m_photoUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CREATE_ITEM);
			return;
		case REQUEST_APP_SETTINGS:
			// Settings refresh the list whatever the result code.
			m_listAdapter.notifyDataSetChanged();
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	/**
	 * Sections are counted in turn, each taking getCount() plus one header rows; position 0 of a
	 * section is its header. With sections of 2 and 3 items, positions 0 to 2 give the first
	 * locality, and position 3 becomes 0 after subtracting 3 and gives the second. A position past
	 * the last section gives null.
	 */
	private Locality parseLocality(int position) {
		// Parse the adapter position to obtain the correct locality
		int nbItems;
		for (LocalityAdapter localityAdapter : m_localityAdapters) {
			nbItems = localityAdapter.getCount();
			if (position <= nbItems)
				return localityAdapter.locality();
			// Allow for the header row
			++nbItems;
			position -= nbItems;
		}
		return null;
	}

	/**
	 * Uses the same walk as parseLocality but returns null on a header row and otherwise the item
	 * at position minus one. With sections of 2 and 3 items, position 4 becomes 1 after
	 * subtracting 3 and gives item 0 of the second section.
	 */
	private Datum parseDatum(int position) {
		// Parse the adapter position to obtain the correct datum
		int nbItems;
		for (LocalityAdapter localityAdapter : m_localityAdapters) {
			// Allow for the header row
			if (position == 0)
				return null;
			nbItems = localityAdapter.getCount();
			if (position <= nbItems)
				return (Datum) localityAdapter.getItem(position - 1);
			// Allow for the header row
			++nbItems;
			position -= nbItems;
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.notes_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.submenu_new_photo:
			getNewPhoto();
			return true;
		case R.id.submenu_existing_photo:
			getPhotoFromGallery();
			return true;
		// New notes share REQUEST_CREATE_ITEM with new images, so both are refreshed the same way.
		case R.id.action_new_note: {
			Intent intent = EditActivity.createNote(getActivity());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CREATE_ITEM);
			return true;
		}
		case R.id.action_settings: {
			Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_APP_SETTINGS);
			return true;
		}
		case R.id.action_switch_locality:
			DialogFragment dialog = new LocalityListDialogFragment();
			dialog.show(getFragmentManager(), "locality_list_dialog");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Request code shared by new notes and new images
	private static final int REQUEST_CREATE_ITEM = 0;
	/**
	 * Each request code maps to one case in onActivityResult; codes not listed fall through to the
	 * superclass.
	 */
	private static final int REQUEST_EDIT_DATUM = 1;
	private static final int REQUEST_EDIT_LOCALITY = 2;
	private static final int REQUEST_GET_NEW_PHOTO = 4;
	private static final int REQUEST_GET_EXISTING_PHOTO = 5;
	private static final int REQUEST_APP_SETTINGS = 9;

	/**
	 * Creates the target JPEG in the project and keeps its file URI for the later image editor,
	 * while the camera gets a provider URI for the same file. If either URI is null the camera is
	 * not started.
	 */
	private void getNewPhoto() {
		m_photoFile = PathHandler
				.getOutputJPEGFile(m_modelManager.project());
		m_photoUri = PathHandler.getOutputImageFileUri(m_photoFile);
		if (m_photoUri == null)
			return;
		Uri cameraUri = m_modelManager.pathHandler()
				.getOutputImageFileProviderUri(m_photoFile);
		if (cameraUri == null)
			return;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_GET_NEW_PHOTO);
	}

	/**
	 * The pick returns a media URI in the result data, which onActivityResult queries for the file
	 * path.
	 */
	private void getPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_GET_EXISTING_PHOTO);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so locality changes do not touch the list while the
		// fragment is paused.
		m_model.addOnLocalityChangedListener(m_localityListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		m_model.removeOnLocalityChangedListener(m_localityListener);
	}

	@Override
	public void onDelete(DeleteDialogFragment.DeletedObject obj) {
		// Deleting a locality changes the sections and the adapter list, so it needs a full
		// rebuild; other deletions only need the refresh below.
		switch (obj) {
		case LOCALITY:
			populateLocalityList();
			break;
		default:
			break;
		}
		m_listAdapter.notifyDataSetChanged();
	}
}
