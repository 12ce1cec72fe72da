/*
 * Sets up the app's data model when an activity starts and then serves the FieldMoveModel
 * operations on top of the shared ModelManager.INSTANCE. onCreate checks external storage first;
 * if it is not writable, it sets nothing else up. Otherwise it loads or creates a project and a
 * locality, then restores the last symbol. The last project id, locality hash and symbol id are
 * kept in private preferences so the next launch reopens them. The current rock unit, comment,
 * photo Uri and heading are staged in fields, used by createDatum and cleared after a successful
 * save. Observables pass comment, symbol, declination and locality changes to listeners, and
 * MveLocationObserver supplies locations between onResume and onPause.
 */
package com.selvevel.fieldmove.clino.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.dialogs.CommentDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.ExportDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.ExternalStorageInaccessibleDialogFragment;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ProjectId;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.observable.CommentObservable;
import com.selvevel.fieldmove.clino.observable.DeclinationObservable;
import com.selvevel.fieldmove.clino.observable.LocalityObservable;
import com.selvevel.fieldmove.clino.observable.SymbolObservable;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.ColourUtils;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.fieldmove.clino.util.MveLocationObserver;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.fieldmove.clino.util.UpgradeProjectsAsyncTask;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the model interface mostly by forwarding to ModelManager.INSTANCE, the current
 * project and locality, and the location observer, adding toasts, naming and preference
 * persistence around those calls.
 */
public class ModelActivity extends Activity implements FieldMoveModel, CommentDialogFragment.CommentDialogCallback
{
    /**
     * Upper bound in milliseconds on createFirstProject's search for a free project name; set to
     * 5000 in the static block.
     */
    private static long TIME_THRESHOLD;

    /**
     * Each observable keeps its own listener list; the add and remove methods further down only
     * forward to it.
     */
    private CommentObservable m_commentObserver = new CommentObservable();
    private SymbolObservable m_symbolObserver = new SymbolObservable();
    private DeclinationObservable m_declinationObserver = new DeclinationObservable();
    private LocalityObservable m_localityObserver = new LocalityObservable();
    /**
     * Assigned in onCreate only after the storage check passes, so it stays null if the activity
     * is closing; onResume and onPause test for that.
     */
    private MveLocationObserver m_locationObserver;
    protected ModelManager m_modelManager;
    /**
     * User settings backed by the preferences XML, such as automatic declination and the plane
     * convention.
     */
    SharedPreferences m_userPrefs;
    /**
     * App state that is not a user setting: the saved project id, locality hash, symbol id and the
     * pro banner flag.
     */
    SharedPreferences m_privatePrefs;
    protected PathHandler m_pathHandler;

    /**
     * Looked up in the current project by symbol(); UNDEFINED_SYMBOL_ID means nothing has been
     * saved yet.
     */
    protected int m_symbolId;
    /**
     * Stays null until a unit is chosen; createDatum refuses to save anything while it is null.
     */
    protected RockUnit m_rockUnit = null;
    /**
     * Attached to the next datum and to its photo; setComment turns null into "".
     */
    protected String m_comment = "";
    /**
     * A photo is added with a datum only when both the Uri and the heading differ from their
     * invalid values.
     */
    protected Uri m_photoUri = INVALID_URI;
    protected float m_photoHeading = INVALID_HEADING;

    /**
     * One-shot listener registered when a locality is created without a location. At the next fix
     * it overwrites the current locality's placeholder coordinates.
     */
    private LocationListener localityLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Locality locality = m_modelManager.locality();
            // Starts true so that a locality that already has real coordinates simply unregisters
            // the listener.
            boolean synced = true;
            // Exactly -0.0 (the sign bit alone) marks the placeholder coordinate given to a locality created without a location
            if (Double.doubleToRawLongBits(locality.latitude()) == Double.doubleToRawLongBits(-0.0)
                    | Double.doubleToRawLongBits(locality.longitude()) == Double.doubleToRawLongBits(-0.0)) {
                locality.setLatitude(location.getLatitude());
                locality.setLongitude(location.getLongitude());
                // If the sync fails, the listener stays registered and tries again at the next
                // fix.
                synced = locality.sync();
            }
            if (synced) {
                removeOnLocationChangedListener(this);
            }
        }
    };

    static {
        // A missing library is only logged; class initialisation carries on and TIME_THRESHOLD is
        // still set.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("ProtoBuf");
            System.loadLibrary("MveModel");
        } catch (UnsatisfiedLinkError e) {
            Log.e("com_selvevel_fieldmove_clino", "ModelManager - UnsatisfiedLinkError: " + e.getMessage());
        }

        TIME_THRESHOLD = 5000; // 5 seconds (in millis)
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayShowTitleEnabled(true);

        // Load default preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // With readAgain false, setDefaultValues on the line above writes defaults only for keys
        // that have never been set, so the values read here keep the user's choices.
        m_userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_privatePrefs = getSharedPreferences("prefs_private", MODE_PRIVATE);

        // Close the app if external storage is not writable
        if (!checkExternalStorage()) {
            // Android requires super.onCreate even on this early exit; the storage dialog then
            // finishes the activity when it is dismissed.
            super.onCreate(savedInstanceState);
            return;
        }

        // The declination listener writes to whichever project is current when it fires, so it can
        // be registered before any project is loaded.
        this.initialiseObservables();

        /* Setup native objects */
        Log.e("com_selvevel_fieldmove_clino","*** GETTING MODELMANAGER! ***");
        this.m_modelManager = ModelManager.INSTANCE;
        Log.i("com_selvevel_fieldmove_clino","*** Everything seems ok! ***");

        // Hide the pro banner if the user chose never to see it again
        if (m_privatePrefs.getBoolean("prefs_private_never_show_pro_banner_again", false)) {
            m_modelManager.setProBannerSessionVisibility(false);
        }

		/* Load the project and locality model objects */
        // Create the location observer to provide location and declination
        m_locationObserver = new MveLocationObserver(this);

        // Provide a file system path handler to the model manager
        m_pathHandler = new PathHandler(this);

        // Load existing project objects
        m_modelManager.loadProjects(m_pathHandler.listProjectPaths());
        m_modelManager.setPathHandler(m_pathHandler);

        // Trigger a project upgrade if there are any old version projects
        new UpgradeProjectsAsyncTask(this).execute();

        // If creating the first project fails, the code falls back to an existing project and
        // clears the intent's action.
        if (this.m_modelManager.shouldCreateProject()) {
            // If no project was created, load an existing one
            if (!this.createFirstProject()) {
                this.loadExistingProject();
                this.getIntent().setAction(null); // reset intent
            }
        } else {
            this.loadExistingProject();
        }

        // Load or create a locality on load
        if (this.m_modelManager.project().localityCount() == 0) {
            // With no localities yet, createLocality succeeds even without a location fix by
            // storing placeholder coordinates.
            this.createLocality();
        } else {
            this.loadExistingLocality();
        }

        // Reload the last symbol id that was used
        this.m_symbolId = m_privatePrefs.getInt("prefs_private_symbol_id", Symbol.UNDEFINED_SYMBOL_ID);
        // The undefined id stands for "never saved". Because setSymbolId ignores it and only acts
        // on a change, passing the default plane's id here both notifies listeners and persists it.
        if (this.m_symbolId == Symbol.UNDEFINED_SYMBOL_ID) {
            this.setSymbolId(Symbol.DEFAULT_PLANE_ID);
        }

        // Called only after the model state is ready.
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true when storage is writable. Otherwise it shows a dialog that finishes the
     * activity when dismissed and returns false, and the caller must stop.
     */
    private boolean checkExternalStorage()
    {
        if (PathHandler.isExternalStorageWritable()) {
            return true;
        }

        Log.e("com_selvevel_fieldmove_clino", "External storage is not writable!");

        ExternalStorageInaccessibleDialogFragment errorDialog = new ExternalStorageInaccessibleDialogFragment();

        // Close the activity once the dialog is dismissed
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Client is now force quit since external storage is not readable/writable
                finish();
            }
        });
        errorDialog.show(getFragmentManager(), "external_storage_inaccessible_dialog");

        return false;
    }

    /**
     * Each declination change is written to the current project and synced straight away; the sync
     * result is not checked.
     */
    private void initialiseObservables()
    {
        // Declination
        this.m_declinationObserver.addListener(new DeclinationObservable.OnDeclinationChangedListener()
        {
            @Override
            public void onDeclinationChanged(float declination)
            {
                m_modelManager.project().setDeclination(declination);
                m_modelManager.project().sync();
            }
        });
    }

    /**
     * Tries "Project 1", "Project 2" and so on until createProjectFile returns a path; if names 1
     * and 2 fail, "Project 3" is used. After TIME_THRESHOLD ms from the first attempt, it shows a
     * toast and returns false.
     */
    private boolean createFirstProject()
    {
        // Make sure external storage is still writable
        if (!this.checkExternalStorage()) {
            return false;
        }

        // Find a free name for the project
        int projectNum = 1;
        String projectName = "Project " + projectNum;    // Default project name
        String projectPath = m_pathHandler.createProjectFile(projectName);

        long startTime = currentTime();
        while (projectPath == null) {
            Log.w("com_selvevel_fieldmove_clino", "Failed to create path for \"" + projectName + "\"");

            projectNum++;
            projectName = "Project " + projectNum;
            projectPath = m_pathHandler.createProjectFile(projectName);

            // The elapsed time is checked only after a failed attempt, so a first success never
            // times out.
            if ((Calendar.getInstance().getTimeInMillis() - startTime) > TIME_THRESHOLD) {
                Toast.makeText(this, R.string.failed_to_create_project, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Add a description to the project
        String description = getResources().getText(R.string.automatically_created) + " " + currentDateString();

        this.setProject(m_modelManager.createProject(projectName, "", description, projectPath));
        Log.i("com_selvevel_fieldmove_clino", "Created \"" + projectName + "\"" + " in " + projectPath);

        /* Try to estimate declination of study area */
        if (m_userPrefs.getBoolean("pref_user_automatic_declination", true)) {
            // Removes itself after the first fix. The estimate goes through the declination
            // observable, whose listener from initialiseObservables stores it on the project.
            m_locationObserver.addOnLocationChangedListener(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    m_declinationObserver.notifyListeners(
                            LocationUtils.estimateDeclination(location)
                    );
                    m_locationObserver.removeOnLocationChangedListener(this);
                }
            });
        }

        return true;
    }

    /**
     * Does nothing if a project is already current. Otherwise it tries the id saved by setProject,
     * where Integer.MIN_VALUE means none was saved, and falls back to the last project by index;
     * with 3 projects that is index 2.
     */
    private void loadExistingProject()
    {
        if (m_modelManager.project() != null) {
            return;
        }

        int id = m_privatePrefs.getInt("prefs_private_model_project", Integer.MIN_VALUE);
        boolean loaded = false;
        if (id != Integer.MIN_VALUE) {
            ProjectId projectId = new ProjectId(id);
            loaded = setProject(m_modelManager.project(projectId));
        }

        if (!loaded) {
            // Load the last project in the list
            int index = m_modelManager.projectCount() - 1;
            this.setProject(m_modelManager.project(index));
            Log.i("com_selvevel_fieldmove_clino", "Loaded last project in list: \"" + m_modelManager.project().name() + "\"");
        } else {
            Log.i("com_selvevel_fieldmove_clino", "Loaded last project from saved preferences: \"" + m_modelManager.project().name() + "\"");
        }
    }

    /**
     * Does nothing if a locality is already current. Otherwise it tries the hash saved by
     * setLocality, where null means none was saved, and falls back to the last locality of the
     * current project.
     */
    private void loadExistingLocality()
    {
        if (m_modelManager.locality() != null) {
            return;
        }

        String localityHashString = m_privatePrefs.getString(
                "prefs_private_model_locality",
                null
        );

        if (localityHashString != null) {
            LocalityId localityId = new LocalityId(localityHashString);
            Locality locality = m_modelManager.project().locality(localityId);
            if (locality != null) {
                this.setLocality(locality);
                Log.i("com_selvevel_fieldmove_clino", "Loaded last locality from saved preferences: \"" + m_modelManager.locality().name() + "\"");
                return;
            }
        }

        int localityIdx = m_modelManager.project().localityCount() - 1;
        this.setLocality(m_modelManager.project().locality(localityIdx));
        Log.i("com_selvevel_fieldmove_clino", "Loaded last locality in list: \"" + m_modelManager.locality().name() + "\"");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Null only when onCreate stopped early because external storage is not writable
        if (m_locationObserver != null) m_locationObserver.onResume();

        if (!PathHandler.isExternalStorageWritable()) {
            // FIXME: Put an alert up? Or maybe handle this situation already?
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (m_locationObserver != null) m_locationObserver.onPause();
    }

    /**
     * Milliseconds; used for generated ids and for the project-name timeout.
     */
    public static long currentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Integer division drops the remainder, so 1234567 ms gives 1234 s; both values are logged.
     * Used for locality timestamps and note ids.
     */
    public static long currentTimeSeconds() {
        long time = Calendar.getInstance().getTimeInMillis();
        long seconds = time / 1000;

        Log.i("com_selvevel_fieldmove_clino", "Millis:  " + time);
        Log.i("com_selvevel_fieldmove_clino", "Seconds: " + seconds);

        return seconds;
    }

    /**
     * Both string helpers format the current time with the shared formatters in Constants.
     */
    public static String currentTimeString() {
        Date date = Calendar.getInstance().getTime();
        return Constants.TIME_MEDIUM.format(date);
    }

    public static String currentDateString() {
        Date date = Calendar.getInstance().getTime();
        return Constants.DATE_LONG.format(date);
    }

    /**
     * Saves the project id only when ModelManager accepted the project; loadExistingProject reads
     * that id back on the next start.
     */
    public boolean setProject(Project project)
    {
        boolean result = m_modelManager.setProject(project);

        if (result) {
            m_privatePrefs.edit().putInt(
                    "prefs_private_model_project",
                    project.id.id
            ).commit();
        }

        return result;
    }

    @Override
    public void addOnLocalityChangedListener(LocalityObservable.OnLocalityChangedListener _listener) {
        m_localityObserver.addListener(_listener);
    }

    @Override
    public void removeOnLocalityChangedListener(LocalityObservable.OnLocalityChangedListener _listener) {
        m_localityObserver.removeListener(_listener);
    }

    /**
     * Without a location, it refuses with a toast unless the project has no localities yet. Names
     * start at index localityCount + 1 and move up until none clash; with two localities and index
     * 3 taken, index 4 is used.
     */
    @Override
    public boolean createLocality()
    {
        Location location = this.location();

        // Without a location, only create a default locality if the project has no localities yet
        int localityCount = m_modelManager.project().localityCount();
        if ((location == null) && (localityCount > 0)) {
            Toast.makeText(this, R.string.invalid_location, Toast.LENGTH_LONG).show();
            return false;
        }

        int localityIndex = localityCount + 1;
        String localityName;
        boolean nameExists;

        // Don't create a name with name clashes
        do {
            localityName = m_modelManager.project().formattedLocalityName(localityIndex);
            localityIndex++;

            nameExists = false;
            for (int i = 0; i < localityCount; i++) {
                // The flag stays true once any existing name matches, and every locality is
                // checked on each pass.
                nameExists |= m_modelManager.project().locality(i).name().contentEquals(localityName);
            }
        } while (nameExists);

        String description = getResources().getText(R.string.automatically_created)
                + " " + currentDateString()
                + " " + currentTimeString();

        // If there is not a viable location to use, attempt to create a non-overlapping point
        //  to identify a locality
        if (location == null) {
            // The random point only keeps this id distinct from other location-less localities.
            // The stored coordinates are the -0.0 placeholders that localityLocationListener detects
            // by their bits and later replaces.
            Location rndLocation = LocationUtils.generateRandomLocation();
            boolean result = this.createLocality(
                    LocalityId.generateLocalityId(
                            LocalityId.identifier(this),
                            rndLocation.getLatitude(),
                            rndLocation.getLongitude(),
                            currentTime()
                    ),
                    localityName,
                     -0.0,
                     -0.0,
                     description,
                     currentTimeSeconds()
            );

            // The placeholder listener is registered only when creation succeeded.
            if (result) {
                this.addOnLocationChangedListener(this.localityLocationListener);
            }

            return result;
        } else {
            // The public overload builds the id from the real coordinates.
            return this.createLocality(
                    localityName,
                    location.getLatitude(),
                    location.getLongitude(),
                    description
            );
        }
    }

    /**
     * The id uses a millisecond time while the stored timestamp is in seconds.
     */
    @Override
    public boolean createLocality(String _name, double _latitude, double _longitude, String _description)
    {
        LocalityId localityId = LocalityId.generateLocalityId(
                LocalityId.identifier(this),
                _latitude,
                _longitude,
                currentTime()
        );
        long timestamp = currentTimeSeconds();

        return this.createLocality(localityId, _name, _latitude, _longitude, _description, timestamp);
    }

    /**
     * Creates the locality in the current project, fills in its fields and syncs it. It makes the
     * locality current even if the sync failed, and returns the sync result.
     */
    private boolean createLocality(LocalityId _id, String _name, double _latitude, double _longitude, String _description, long _timestamp)
    {
        Locality locality = m_modelManager.project().createLocality(
                _id
        );
        locality.setName(_name);
        locality.setDescription(_description);
        locality.setLatitude(_latitude);
        locality.setLongitude(_longitude);
        locality.setTimeStamp(_timestamp);

        boolean result = locality.sync();
        this.setLocality(locality);

        return result;
    }

    /**
     * Only when ModelManager accepts the locality does it save its hash and tell listeners,
     * passing ModelManager's current locality.
     */
    @Override
    public void setLocality(Locality _locality)
    {
        if (ModelManager.INSTANCE.setLocality(_locality)) {
            m_privatePrefs.edit().putString("prefs_private_model_locality", _locality.id.hash).commit();
            m_localityObserver.notifyListeners(ModelManager.INSTANCE.locality());
        }
    }

    @Override
    public Location location() {
        return m_locationObserver.location();
    }

    @Override
    public void setLocation(Location _location) {
        m_locationObserver.setLocation(_location);
    }

    @Override
    public void requestLocationUpdates() {
        // Turns GPS updates on; removeLocationUpdates turns them off through the same call.
        m_locationObserver.enableGPSLocationUpdates(true);
    }

    @Override
    public void removeLocationUpdates() {
        m_locationObserver.enableGPSLocationUpdates(false);
    }

    /**
     * Needs a rock unit and a location; a toast explains a refusal. The id comes from the device
     * identifier, the position and a millisecond time.
     */
    @Override
    public boolean createDatum(final float _dip, float _rotation)
    {
        if (m_rockUnit == null) {
            Toast.makeText(this, R.string.invalid_rock_unit, Toast.LENGTH_SHORT).show();
            return false;
        }

        Location location = this.location();
        if (location == null) {
            Toast.makeText(this, R.string.invalid_location, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Create a datum id with a hashed id
        long timestamp = currentTime();
        DatumId datumId = DatumId.generateDatumId(
                DatumId.identifier(this),
                location.getLatitude(),
                location.getLongitude(),
                timestamp
        );

        // Get the correct symbol for the datum and create the datum
        Datum measurement;
        Symbol symbol = symbol();
        // PLANE symbols turn the rotation into an azimuth using the user's plane convention; LINE
        // symbols store the rotation as given. Any other type leaves the measurement null and the
        // method returns false.
        if (symbol.symbolType() == Symbol.SymbolType.PLANE) {
            // Create a plane datum
            float azimuth = PlaneConvention.getPlaneConvention(this).getAzimuthFromRotation(_rotation);
            measurement = m_modelManager.locality().createPlane(
                    datumId,
                    location.getLatitude(),
                    location.getLongitude(),
                    _dip,
                    azimuth,
                    m_rockUnit,
                    symbol(),
                    m_comment
            );
        } else if (symbol.symbolType() == Symbol.SymbolType.LINE) {
            // Create a lineation datum
            measurement = m_modelManager.locality().createLineation(
                    datumId,
                    location.getLatitude(),
                    location.getLongitude(),
                    _dip,
                    _rotation,
                    m_rockUnit,
                    symbol(),
                    m_comment
            );
        } else {
            // Handle invalid symbol
            measurement = null;
        }

        boolean result;
        if (measurement != null) {
            result = measurement.sync();
        } else {
            result = false;
        }

        // A staged photo is added only after the datum synced, and the photo's result then becomes
        // the overall result.
        if (result
                && m_photoUri != INVALID_URI
                && m_photoHeading != INVALID_HEADING) {
            // Passes the Uri's path; createPhoto keeps only the file name.
            result = this.createPhoto(m_photoUri.getPath(), m_comment, m_photoHeading);
        }

        // The staged comment and photo are cleared only after everything succeeded; on failure
        // they stay for the next attempt.
        if (result) {
            // Close the comment and reset its value
            this.setComment(null);
            this.setPhotoUri(INVALID_URI);
            this.setPhotoHeading(INVALID_HEADING);
        }

        return result;
    }

    /**
     * A null or empty note is refused without a toast; a missing location shows one. The id uses a
     * seconds timestamp, unlike createDatum's milliseconds.
     */
    @Override
    public boolean createNote(String note)
    {
        if (note == null || note.isEmpty()) {
            return false;
        }

        Location location = this.location();
        if (location == null) {
            Toast.makeText(this, R.string.invalid_location, Toast.LENGTH_SHORT).show();
            return false;
        }

        long timestamp = currentTimeSeconds();
        DatumId id = DatumId.generateDatumId(
                DatumId.identifier(this),
                location.getLatitude(),
                location.getLongitude(),
                timestamp
        );

        Datum annotation = m_modelManager.locality().createAnnotation(
                id,
                location.getLatitude(),
                location.getLongitude(),
                note
        );

        boolean result;
        if (annotation != null) {
            result = annotation.sync();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A null annotation becomes "". The full path is reported to the file system before trimming,
     * so that happens even if the location check later fails. Only the name after the last
     * separator is stored, so "/sdcard/Pictures/a.jpg" becomes "a.jpg".
     */
    @Override
    public boolean createPhoto(String photoURI, String _annotation, float heading)
    {
        if (photoURI == null || photoURI.isEmpty()) {
            return false;
        }

        if (_annotation == null) {
            _annotation = "";
        }

        // Tell the file system about the image
        PathHandler.notifyFileSystemChanged(this, photoURI);

        // Trim the path of the image
        int index = photoURI.lastIndexOf(File.separator);
        if (index != -1) {
            photoURI = photoURI.substring(index + 1);
        }

        Location location = this.location();
        if (location == null) {
            Toast.makeText(this, R.string.invalid_location, Toast.LENGTH_SHORT).show();
            return false;
        }


        currentTimeSeconds();
        DatumId id = DatumId.generateDatumId(
                DatumId.identifier(this),
                location.getLatitude(),
                location.getLongitude(),
                currentTime()
        );

        Datum photo = m_modelManager.locality().createPhoto(
                id,
                location.getLatitude(),
                location.getLongitude(),
                photoURI,
                _annotation,
                heading
        );

        boolean result;
        if (photo != null) {
            result = photo.sync();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void addOnLocationChangedListener(LocationListener listener) {
        m_locationObserver.addOnLocationChangedListener(listener);
    }

    @Override
    public void removeOnLocationChangedListener(LocationListener listener) {
        m_locationObserver.removeOnLocationChangedListener(listener);
    }

    @Override
    public void addPassThroughLocationChangedListener(LocationListener _listener) {
        m_locationObserver.addPassThroughLocationChangedListener(_listener);
    }

    @Override
    public void removePassThroughLocationChangedListener(LocationListener _listener) {
        m_locationObserver.removePassThroughLocationChangedListener(_listener);
    }

    @Override
    public void addOnSymbolChangeListener(SymbolObservable.OnSymbolChangeListener _listener) {
        m_symbolObserver.addListener(_listener);
    }

    @Override
    public void removeOnSymbolChangeListener(SymbolObservable.OnSymbolChangeListener _listener) {
        m_symbolObserver.removeListener(_listener);
    }

    @Override
    public Symbol symbol()
    {
        // A symbol deleted in the symbols editor gives way to the default plane
        if (m_modelManager.project().symbol(m_symbolId) == null)
            setSymbolId(Symbol.DEFAULT_PLANE_ID);
        return m_modelManager.project().symbol(m_symbolId);
    }

    /**
     * Ignores the undefined id and the current id. The field is set before listeners are notified
     * so that symbol() returns the new symbol. For a missing id, such as 7, symbol() switches to
     * the default plane, and the default's id is what gets saved.
     */
    @Override
    public void setSymbolId(int _id)
    {
        if (_id != Symbol.UNDEFINED_SYMBOL_ID && _id != m_symbolId) {
            m_symbolId = _id;
            m_symbolObserver.notifyListeners(this.symbol());

            m_privatePrefs.edit().putInt("prefs_private_symbol_id", m_symbolId).commit();
        }
    }

    @Override
    public boolean createRockUnit(boolean _isActive) {
        // The name is the unit string followed by count + 1; with 2 units it ends in 3 and the
        // colour is nextColour(2).
        String name = getResources().getString(R.string.unit)
                + " " + (m_modelManager.project().rockUnits().size() + 1);
        String colour = ColourUtils.nextColour(m_modelManager.project().rockUnits().size());
        return this.createRockUnit(name, colour, _isActive);
    }

    @Override
    public boolean createRockUnit(String _name, String _colour, boolean _setActive)
    {
        RockUnit rockUnit = new RockUnit(_name, _colour);
        // The new unit is made active only if the project accepted it and _setActive is true.
        if (m_modelManager.project().addRockUnit(rockUnit)) {
            if (_setActive) {
                this.setRockUnit(rockUnit);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getRockUnitIndex()
    {
        // If the current unit is null or no longer in the list, the first unit is selected and the
        // lookup repeats, then finding index 0. -1 is returned only when the project has no units.
        int index = m_modelManager.project().rockUnits().indexOf(m_rockUnit);
        if (index == -1) {
            if (m_modelManager.project().rockUnits().size() == 0) {
                return -1;
            } else {
                setRockUnit(m_modelManager.project().rockUnitByIndex(0));

                return this.getRockUnitIndex();
            }
        }

        return index;
    }

    @Override
    public void setRockUnit(RockUnit unit)
    {
        // In every case m_rockUnit ends up equal to unit; passing null clears the selection.
        if ((m_rockUnit == null) || (m_rockUnit != unit))
            m_rockUnit = unit;
    }

    @Override
    public boolean importRockUnits(File _file) {
        return m_modelManager.project().importRockUnits(_file);
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see
	 * com.selvevel.fieldmove.clino.FieldMoveModel#addOnCommentChangedListener(com
	 * .mve.fieldmove.clino.observable.CommentObservable.
	 * OnCommentChangedListener)
	 */
    @Override
    public void addOnCommentChangedListener(CommentObservable.OnCommentChangedListener _listener) {
        m_commentObserver.addListener(_listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.selvevel.fieldmove.clino.FieldMoveModel#removeOnCommentChangedListener
     * (com.selvevel.fieldmove.clino.observable.CommentObservable.
     * OnCommentChangedListener)
     */
    @Override
    public void removeOnCommentChangedListener(
            CommentObservable.OnCommentChangedListener _listener) {
        m_commentObserver.removeListener(_listener);
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see com.selvevel.fieldmove.clino.FieldMoveModel#comment()
	 */

    @Override
    public String comment() {
        return m_comment;
    }

    @Override
    public void setComment(String _comment)
    {
        // Any null or empty input is stored as "", and listeners are notified even when the value
        // is unchanged.
        if ((_comment == null) || _comment.isEmpty()) {
            m_comment = "";
        } else {
            m_comment = _comment;
        }

        m_commentObserver.notifyListeners(m_comment);
    }

    @Override
    public Uri photoUri() {
        return m_photoUri;
    }

    /**
     * Only stored here; createDatum reads it together with the heading and resets both after a
     * successful save.
     */
    @Override
    public void setPhotoUri(Uri photoUri) {
        m_photoUri = photoUri;
    }

    @Override
    public float heading() {
        return this.m_photoHeading;
    }

    @Override
    public void setPhotoHeading(float heading) {
        this.m_photoHeading = heading;
    }

    @Override
    public void addOnDeclinationChangedListener(DeclinationObservable.OnDeclinationChangedListener _listener) {
        this.m_declinationObserver.addListener(_listener);
    }
    @Override
    public void removeOnDeclinationChangedListener(DeclinationObservable.OnDeclinationChangedListener _listener) {
        this.m_declinationObserver.removeListener(_listener);
    }
    @Override
    public float declination() {
        if (m_modelManager == null) {
            Log.w("com_selvevel_fieldmove_clino", "ModelActivity.declination() model manager is null!");
        }
        // Reads the project's value, which the declination listener keeps updated.
        return m_modelManager.project().declination();
    }

    @Override
    public synchronized void exportProject()
    {
        // Shows the export dialog under the tag "export".
        new ExportDialogFragment().show(
                this.getFragmentManager(),
                "export"
        );
    }
}
