package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.util.AsyncDrawable;
import com.selvevel.fieldmove.clino.util.BitmapWorkerTask;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.widget.ButtonCompass;
import com.selvevel.widget.util.OrientationListener;

import java.io.File;
import java.util.Date;

/**
 * One fragment serves three modes. Editing is signalled by m_datum being non-null after onCreate;
 * both create modes leave it null, and every later branch on m_datum relies on this.
 */
public class CreateNoteFragment extends LocationAwareFragment
        implements EditActivity.DoneButtonHandler {
    
    /**
     * The action code travels in the arguments bundle; getInt returns 0 when it is absent, which
     * matches none of the codes below.
     */
    private static final String ACTION = "action";
    
    private static final int ACTION_EDIT_NOTE = 1;
    private static final int ACTION_CREATE_IMAGE = 2;
    private static final int ACTION_CREATE_STEREONET = 3;
    
    private FieldMoveModel m_model;
    private ModelManager m_modelManager;
    private EditText m_note;
    private ViewStub m_imageViewStub;
    private ImageView m_imageView;
    private Datum m_datum;
    private Uri m_photoUri;
    private File m_photoFile;
    private OrientationListener m_orientationListener;
    private ButtonCompass m_buttonCompass;
    private boolean m_hasDatumChanged = false;
    private boolean m_hasImageChanged = false;
    private Button m_locationButton;
    private int m_action = 0;
    private SharedPreferences m_privatePrefs;
    private Menu m_menu;
    private boolean m_useMyLocationPrevious = true;
    
    private final boolean enableLogging = true;
    
    /**
     * Create a new instance of CreateNoteFragment to record a new image note.
     */
    public static CreateNoteFragment createImage(Uri photoUri) {

        CreateNoteFragment f = new CreateNoteFragment();

        Bundle args = new Bundle();
        args.putInt(ACTION, ACTION_CREATE_IMAGE);
        args.putParcelable("image_uri", photoUri);
        f.setArguments(args);

        return f;
    }

    /**
     * Create a new instance of CreateNoteFragment to edit a note.
     */
    public static CreateNoteFragment editNote(
            String localityHash, String datumHash) {

        CreateNoteFragment f = new CreateNoteFragment();

        Bundle args = new Bundle();
        args.putInt(ACTION, ACTION_EDIT_NOTE);
        args.putString("locality_id", localityHash);
        args.putString("datum_id", datumHash);
        f.setArguments(args);

        return f;
    }
    
    /**
     * Create a new instance of CreateNoteFragment to record a new stereonet.
     */
    public static CreateNoteFragment createStereonet(Uri photoUri) {

        CreateNoteFragment f = new CreateNoteFragment();

        Bundle args = new Bundle();
        args.putInt(ACTION, ACTION_CREATE_STEREONET);
        args.putParcelable("image_uri", photoUri);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        if (enableLogging)
            Log.v("com_selvevel_fieldmove_clino", "LocalityFragment: onAttach");

        // Try to cast the host activity so we can grab the model
        try {
            // The host activity must implement FieldMoveModel; the cast failure is rethrown naming
            // the activity.
            m_model = (FieldMoveModel) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FieldMoveModel");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Show the options menu
        setHasOptionsMenu(true);
        
        // Grab the ModelManager
        m_modelManager = ModelManager.INSTANCE;
        
        // Grab the private SharedPreferences
        m_privatePrefs = getActivity().getSharedPreferences(
                "prefs_private", Context.MODE_PRIVATE);
        
        // Get the arguments
        Bundle args = getArguments();
        // Without arguments m_action stays 0 and m_datum stays null, so the plain create-note view
        // without an image is shown.
        if (args == null)
            return;
        
        // Get the requested action
        m_action = args.getInt(ACTION);
        
        // An unknown action code also falls through, leaving the fragment in plain create-note
        // mode.
        switch (m_action){
        
        case ACTION_EDIT_NOTE:
            onCreateEditNote(args);
            break;
            
        case ACTION_CREATE_IMAGE:
        case ACTION_CREATE_STEREONET:
            onCreateImage(args);
            break;
        }
    }
    
    private void onCreateImage(Bundle args) {
        
        // Get the Uri
        final Uri photoUri = args.getParcelable("image_uri");
        if (photoUri != null) {
            m_photoUri = photoUri;
            String name = photoUri.getPath();
            
            // Only the last path segment is kept and resolved against the project images
            // directory, e.g. "/x/y/IMG_1.jpg" becomes imagesDir/IMG_1.jpg. A path with no
            // separator is used whole.
            int idx = name.lastIndexOf(File.separator);
            if (idx != -1) {
                name = name.substring(idx+1);
            }
            
            m_photoFile = new File(m_modelManager.project().imagesDir(), name);
        }
    }
    
    private void onCreateEditNote(Bundle args) {
        
        // Grab ids from the argument bundle
        final String localityHash = args.getString("locality_id");
        final String datumHash = args.getString("datum_id");
        
        // Verify that we have the info we need
        if (localityHash == null || datumHash == null) {
            // Edit mode cannot continue without both ids.
            throw new IllegalArgumentException(
                    toString()
                    + " must be provided with a locality hash and a datum hash to edit a note.");
        }
        
        // Reconstruct the ids
        final LocalityId localityId = new LocalityId(localityHash);
        final DatumId datumId = new DatumId(datumHash);
        
        // Grab the datum
        m_datum = m_modelManager.project().locality(localityId).datum(datumId);
        
        // If a photo exists, setup the Uri
        if (!m_datum.imagePath().isEmpty()) {
            
            m_photoFile = new File(
                    m_modelManager.project().imagesDir(),
                    m_datum.imagePath() );
            
            if (m_photoFile.exists()) {
                m_photoUri = Uri.fromFile(m_photoFile);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v = null;
        
        // m_datum will be null if we are creating a note instead of editing one
        if (m_datum == null) {
            v = onCreateNoteView(inflater, container, savedInstanceState);
        } else {
            v = onEditNoteView(inflater, container, savedInstanceState);
        }
        
        return v;
    }
    
    private View onCreateNoteView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(
                R.layout.edit_activity__create_note,
                container,
                false);

        // Grab the EditText that holds the note comment
        m_note = v.findViewById(R.id.note);

        // Grab the view stub
        m_imageViewStub = v.findViewById(R.id.image_view_stub);

        // If we have an image, show it
        if (m_photoUri != null) {
            showImagePreview();
            showBearingInstructions();
        }
        
        m_locationButton = v.findViewById(R.id.location_button);
        m_locationButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
            
                // Start the edit location activity
                Intent i = EditActivity.editLocation(getActivity());
                // Request code 3 is shared with the move-data button; handleEditLocation tells the
                // two apart by whether m_datum is set.
                i.putExtra("location", m_model.location());
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(i, 3);
            }
        });
        
        Location location = m_model.location();
        setLocationButtonText(m_locationButton, location);
        
        return v;
    }
    
    /**
     * The hint is shown at most three times in total, because the count is persisted in private
     * preferences and bumped before each showing. Stereonets have no bearing, so they never show
     * it.
     */
    private void showBearingInstructions() {
        if (m_action == ACTION_CREATE_STEREONET) {
            return;
        }
        
        int count = m_privatePrefs.getInt("prefs_private_bearing_instruction_count", 0);
        if (count < 3) {
            // commit writes synchronously, so the new count is stored before the toast appears.
            m_privatePrefs.edit().putInt(
                    "prefs_private_bearing_instruction_count", count+1).commit();
            Toast.makeText(getActivity(),
                    R.string.image_bearing_instructions,
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private View onEditNoteView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.edit_activity__edit_note,
                container, false);

        // Grab the EditText that holds the note comment
        m_note = v.findViewById(R.id.note);
        m_note.setText(m_datum.comment());

        // Grab the view stub
        m_imageViewStub = v.findViewById(R.id.image_view_stub);

        // If we have an image, show it
        if (m_photoUri != null) {
            showImagePreview();
        }
        
        // Configure the TextViews
        onCreateDetailsViews(v);
        
        // Setup the move data button
        Button moveData = v.findViewById(R.id.move_data_button);
        moveData.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Copy the data for this Datum into a Location
                Location oldLocation = new Location(
                        LocationManager.PASSIVE_PROVIDER);
                oldLocation.setLatitude(m_datum.latitude());
                oldLocation.setLongitude(m_datum.longitude());
                oldLocation.setTime(m_datum.timeStampMillis());
                
                // Start the edit location activity
                Intent i = EditActivity.editLocation(
                        getActivity(),
                        oldLocation);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(i, 3);
            }
        });

        return v;
    }
    
    private void onCreateDetailsViews(View v) {
        Resources resources = getResources();
        
        // Setup the acquired time and date TextView
        String label = resources.getString(R.string.acquired) + ": ";
        Date date = new Date(m_datum.timeStampMillis());
        SpannableString ssAcquired = new SpannableString(label
                + Constants.DATE_LONG.format(date)
                + " "
                + Constants.TIME_MEDIUM.format(date));
        // Only the value after the label is bold; the span starts at the label's length.
        ssAcquired.setSpan(new StyleSpan(Typeface.BOLD),
                label.length(),
                ssAcquired.length(),
                0);
        TextView tv = v.findViewById(R.id.acquired);
        tv.setText(ssAcquired);
        
        // Setup the latitude TextView
        label = resources.getString(R.string.latitude) + ": ";
        SpannableString ssLatitude = new SpannableString(label
                + LocationUtils.convertLatitude(m_datum.latitude()));
        ssLatitude.setSpan(new StyleSpan(Typeface.BOLD),
                label.length(),
                ssLatitude.length(),
                0);
        tv = v.findViewById(R.id.latitude);
        tv.setText(ssLatitude);
        
        // Setup the longitude TextView
        label = resources.getString(R.string.longitude) + ": ";
        SpannableString ssLongitude = new SpannableString(label
                + LocationUtils.convertLongitude(m_datum.longitude()));
        ssLongitude.setSpan(new StyleSpan(Typeface.BOLD),
                label.length(),
                ssLongitude.length(),
                0);
        tv = v.findViewById(R.id.longitude);
        tv.setText(ssLongitude);
        
        // Setup the horizontal accuracy; only visible if the data is valid
        double accuracy = m_datum.horizontalAccuracy();
        tv = v.findViewById(R.id.horizontal_accuracy);
        // An accuracy of zero or below is treated as unknown and the row is hidden.
        if (accuracy > 0.0) {
            
            tv.setVisibility(View.VISIBLE);
            label = resources.getString(R.string.horizontal_accuracy) + ": ";
            SpannableString ssAccuracy = new SpannableString(label
                    + accuracy
                    + "m");
            ssAccuracy.setSpan(new StyleSpan(Typeface.BOLD),
                    label.length(),
                    ssAccuracy.length(),
                    0);
            tv.setText(ssAccuracy);
            
        } else {
            tv.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        if (m_datum == null) {
            inflater.inflate(R.menu.create_note_menu, menu);
        } else {
            inflater.inflate(R.menu.edit_note_menu, menu);
        }
        
        // Kept so onActivityResult can rerun onPrepareOptionsMenu and hide the add-photo item
        // after an image arrives.
        m_menu = menu;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        
        // With no image the menu is left as inflated, with add-photo visible.
        if (m_photoUri == null) {
            return;
        }
        
        // Only one image is allowed per note
        MenuItem addPhotoItem = menu.findItem(R.id.menu_add_photo);
        // Once an image is set the add-photo item is hidden, since the preview stub cannot be
        // inflated twice.
        addPhotoItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result = true;
        
        // Discarding reports RESULT_CANCELED to the caller and closes the activity.
        switch (item.getItemId()) {
        case R.id.submenu_new_photo:
            getNewPhoto();
            break;
        case R.id.submenu_existing_photo:
            getPhotoFromGallery();
            break;
        case R.id.action_discard:
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }

    /**
     * Start a camera intent to capture a new image
     */
    private void getNewPhoto() {
        
        // Get a Uri to save the image to
        m_photoFile = PathHandler.getOutputJPEGFile(m_modelManager.project());
        m_photoUri = PathHandler.getOutputImageFileUri(m_photoFile);
        if (m_photoUri == null) {
            return;
        }
        
        // Get a Uri for the FileProvider
        Uri providerUri = m_modelManager.pathHandler().getOutputImageFileProviderUri(
                m_photoFile);
        if (providerUri == null) {
            return;
        }
        
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app receives a FileProvider Uri plus read and write grants so it can write
        // into the project file.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerUri);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        
        // Request codes 3 (location), 4 (camera) and 5 (gallery) must match the switch in
        // onActivityResult.
        startActivityForResult(takePhotoIntent, 4);
    }

    /**
     * Start a gallery intent to select an existing image
     */
    private void getPhotoFromGallery() {
        
        // Start the image picker activity
        Intent photoFromGalleryIntent =
                new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoFromGalleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoFromGalleryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(
                photoFromGalleryIntent,
                5);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Request orientation updates
        if (m_orientationListener != null) {
            m_orientationListener.requestUpdates();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Do nothing if the request was canceled; a cancelled camera took no photo, so the Uri
        // getNewPhoto set for it is dropped.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 4) {
                m_photoUri = null;
                m_photoFile = null;
            }
            return;
        }

        switch (requestCode) {
        case 3:
            handleEditLocation(resultCode, data);
            break;
        case 4:
            handleTakePhoto(resultCode);
            // Rerun menu preparation so the add-photo item disappears now that an image may be
            // set.
            onPrepareOptionsMenu(m_menu);
            showBearingInstructions();
            break;
        case 5:
            handleGetPhotoFromGallery(resultCode, data);
            onPrepareOptionsMenu(m_menu);
            showBearingInstructions();
            break;
        }
    }
    
    private void handleEditLocation(int resultCode, Intent data) {

        // Do nothing if the request was canceled
        if (resultCode == Activity.RESULT_CANCELED
                || resultCode == EditActivity.DATA_NOT_CHANGED) {
            return;
        }
        
        // For new notes, turn on 'use my location', or create the new passive location
        if (m_datum == null) {
            // For new notes the "use my location" preference, which defaults to true, decides
            // between live location and the location returned by the editor.
            if (m_privatePrefs.getBoolean("prefs_private_use_my_location", true)) {
                enableMyLocation();
            } else {
                setLocation(data.getParcelableExtra("location"));
            }
            
        } else {
            
            // For existing notes...
            switch (resultCode) {
            
            // Only result code 1 applies a location to an existing note; other codes are ignored.
            case EditActivity.DATA_CHANGED:
                
                // No dialog check needed for old notes; just do it
                Location location = data.getExtras().getParcelable("location");
                if (location == null) {
                    return;
                }
                
                m_datum.setLocation(location);
                m_hasDatumChanged = true;

                // Update the display with the new values
                onCreateDetailsViews(getView());
                
                break;
            }
        }
    }

    /**
     * Handle the result of a request to get a new photo from the gallery. We just
     * need to copy the new image into the project directory and then show the
     * preview.
     */
    private void handleGetPhotoFromGallery(int resultCode, Intent data) {

        // Do nothing if the request was canceled
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        
        // Get the filename of the new image
        Uri uri = data.getData();
        // The DATA column gives the picked image's file path, which is then copied into the
        // project images directory. m_photoUri becomes the Uri of that copy.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(
                uri,
                projection, // Which columns to return
                null,       // WHERE clause; which rows to return (all rows)
                null,       // WHERE clause selection arguments (none)
                null);      // Default sort order
        cursor.moveToFirst();

        // Copy the new image into the project images directory
        String name = cursor.getString(cursor.getColumnIndex(projection[0]));
        m_photoUri = PathHandler.copyToProjectImages(
                Uri.parse(name),
                m_modelManager.project());
        // The cursor is closed only after the path has been read from it.
        cursor.close();

        // Show the preview
        m_hasImageChanged = showImagePreview();
    }

    /**
     * Handle the result of a request to take a new photo from the camera. We
     * just need to show the preview.
     */
    private void handleTakePhoto(int resultCode) {

        // Do nothing if the request was canceled
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        
        // Show the preview
        m_hasImageChanged = showImagePreview();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop orientation updates
        if (m_orientationListener != null) {
            m_orientationListener.stopUpdates();
        }
    }
    
    @Override
    public boolean handleDone(Intent intent) {
        
        if (m_datum == null) {
            return handleCreateNote(intent);
        } else {
            return handleEditNote(intent);
        }
    }
    
    private boolean handleCreateNote(Intent intent) {
        
        // Get the note value
        String note = m_note.getText().toString();
        
        // Do nothing if we have nothing to save
        if (m_photoUri == null && note.isEmpty()) {
            return false;
        }
        
        // See if we have an image
        boolean result = false;
        if (m_photoUri == null) {
            
            // Call into the model to make the note
            result = m_model.createNote(note);
            
        } else {

            // Get the azimuth; stereonets have none
            float azimuth;
            if (m_action == ACTION_CREATE_STEREONET) {
                // -1 marks "no azimuth"; it falls outside the 0 to 360 range checked when an
                // existing note's preview is shown.
                azimuth = -1.0f;
            } else {
                // The bearing is read from the compass at the moment Done is pressed, not when the
                // photo was taken.
                azimuth = m_buttonCompass.getBearing();
            }
            
            // Call into the model to make the photo
            result = m_model.createPhoto(m_photoUri.getPath(), note, azimuth);
        }
        
        if (!result) {
            Toast.makeText(getActivity(),
                    R.string.failed_to_create_note,
                    Toast.LENGTH_SHORT).show();
        }

        // Return true to request that the activity finish
        return result;
    }
    
    private boolean handleEditNote(Intent intent) {
        
        // If we added a new image ensure it will be copied into the project
        if (m_hasImageChanged) {
            // Only the file name is stored on the datum. Images are resolved relative to the
            // project images directory when a note is opened for editing.
            String name = m_photoUri.getPath();
            
            int idx = name.lastIndexOf(File.separator);
            if (idx != -1) {
                name = name.substring(idx+1);
            }
            
            m_datum.setImagePath(name);
            m_hasDatumChanged = true;
        }

        // Store the new comment if it changed
        String note = m_note.getText().toString();
        // Only a changed comment marks the datum dirty, so an untouched note is not synced.
        if (!note.contentEquals(m_datum.comment())) {
            m_datum.setComment(note);
            m_hasDatumChanged = true;
        }
        
        // Apply changes to the Datum
        if (m_hasDatumChanged) {
            // Changes are persisted only when something actually changed.
            m_datum.sync();
        }
        
        // Return true if we made changes to the Datum
        return m_hasDatumChanged;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        
        // The location button exists only in the create-note view; it is null when editing.
        if (m_locationButton != null) {
            setLocationButtonText(m_locationButton, location);
        }
    }
    
    /**
     * Show the image preview and setup the compass (if the image is new). Use
     * a worker thread to ensure that the create note view is rendering smoothly.
     * @return True if the preview was shown; false if there is no image
     */
    private boolean showImagePreview() {
        if (m_photoUri == null) {
            return false;
        }
        
        // Inflate the preview view
        View previewView = m_imageViewStub.inflate();
        
        // Store this if we need to launch a photo viewing app
        m_imageView = previewView.findViewById(R.id.image_view);
        m_imageView.setOnClickListener(m_previewClickListener);
        
        // Setup the compass if it's the right action
        m_buttonCompass = previewView.findViewById(R.id.buton_compass);
        // Only a new image gets a live compass; stereonets and existing notes hide it.
        if (m_datum == null) {
            if (m_action != ACTION_CREATE_STEREONET) {
                m_orientationListener = new OrientationListener(getActivity());
                
                // Store our setting for magnetic declination
                float declination = m_model.declination();
                // Declination is applied only when the model's value passes the validity check;
                // otherwise the listener keeps its default.
                if (LocationUtils.isValidDeclination(declination)) {
                    m_orientationListener.setDeclination(declination);
                }
                
                m_buttonCompass.setOrientationListener(m_orientationListener);
            } else {
                m_buttonCompass.setVisibility(View.INVISIBLE);
            }
        } else {
            m_buttonCompass.setVisibility(View.INVISIBLE);
            
            // Show the image bearing
            float azimuth = m_datum.azimuth();
            // A stored azimuth is shown only within 0 to 360 inclusive. Stereonets are saved with
            // -1, so they never show a bearing.
            if (0.0f <= azimuth
                    && 360.0f >= azimuth) {
                TextView bearing =
                        previewView.findViewById(R.id.image_bearing);
                bearing.setText(Constants.BEARING.format(m_datum.azimuth()));
                bearing.setVisibility(View.VISIBLE);
            }
        }
        
        // Setup this task to start the bitmap worker when the image view is ready
        m_imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ImageView imageView =
                        getActivity().findViewById(R.id.image_view);
                
                String imagePath = m_photoUri.getPath();
                BitmapWorkerTask.Options options =
                    new BitmapWorkerTask.Options(
                            imagePath, imageView.getMeasuredWidth());
                
                if (BitmapWorkerTask.cancelPotentialWork(options, imageView)) {
                    if (enableLogging)
                        Log.v("com_selvevel_fieldmove_clino", "OnGlobalLayoutListener: launching new BitmapWorkerTask");
                    
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                    final AsyncDrawable asyncDrawable =
                            new AsyncDrawable(getResources(), task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.execute(options);

                    // Remove this listener
                    ViewTreeObserver vto = imageView.getViewTreeObserver();
                    // The listener removal method was renamed at API 16; older devices only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        vto.removeOnGlobalLayoutListener(this);
                    else
                        vto.removeGlobalOnLayoutListener(this);
                }
            }
        });
        
        return true;
    }
    
    /**
     * Opens the previewed image in an image viewing app.
     */
    private View.OnClickListener m_previewClickListener = 
            new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // If there is no image, exit
            if (m_photoUri == null) {
                return;
            }
            
            // Make sure we know where the file lives
            if (m_photoFile == null) {
                String imagePath = m_photoUri.getPath();
                String fileName = null;
                int idx = imagePath.lastIndexOf(File.separator);
                if (idx != -1) {
                    fileName = imagePath.substring(idx+1);
                } else {
                    fileName = imagePath;
                }
                
                m_photoFile = new File(
                        m_modelManager.project().imagesDir(),
                        fileName );
            }
            
            // Fire off an intent to view the image
            if (m_photoFile.exists()) {
                
                // Start a new image photo activity
                Uri photoUri =
                        m_modelManager.pathHandler().getOutputImageFileProviderUri(
                                m_photoFile);
                if (photoUri == null) {
                    return;
                }
                
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(photoUri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }
    };
}
