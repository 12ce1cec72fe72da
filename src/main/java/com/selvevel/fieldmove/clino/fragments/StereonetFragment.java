/*
 * Shows a stereonet plot of the selected data and keeps its controls, its mean-plane text and the
 * data selection in step with it. On creation it puts a data selection fragment in the right
 * drawer and listens to it. Each new selection is turned into an array of native handles and
 * handed to the plot. The plot reports mean-value changes back to this fragment, and the
 * checkboxes and radio group write straight into the plot's drawing flags. Listeners on the drawer
 * manager and the plot are added in onResume and removed in onPause. Menu actions start the
 * settings and edit activities with request codes 9 and 0, and onActivityResult handles the
 * results by those same codes.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.DrawerManager;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.AppSettingsActivity;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.widget.StereoNetPlot;

import java.util.Set;

/** A fragment that displays the StereoNet. */
public class StereonetFragment extends Fragment
    implements DrawerManager.AuxiliaryDrawerListener, StereoNetPlot.DataSelectionObserver.OnDataChangeListener, StereoNetPlot.OnMeanValuesChangeListener {

    /**
     * The plot view, set in onCreateView; the listeners and menu actions assume it exists.
     */
    private StereoNetPlot                       m_stereoNet;
    /**
     * The checkbox that toggles mean values and also carries the mean-plane text; it is null until
     * the view is created.
     */
    private CheckBox                            m_meanValues;
    /**
     * The host activity, cast in onAttach; it opens the auxiliary drawer and accepts drawer
     * listeners.
     */
    private DrawerManager                       m_drawerManager;
    /**
     * The selection fragment created in onCreate, kept so that onDestroy can stop listening to it.
     */
    private StereoNetPlot.DataSelectionObserver m_dataObserver;

    /**
     * Stays null until the first onDataChanged; onResume uses null to mean nothing has been
     * selected yet.
     */
    private Set<Datum>  m_selectedData = null;
    /**
     * Native handles of m_selectedData, in that set's iteration order, as last given to the plot.
     */
    private long[]      m_handles = null;

    /** The hosting activity must implement DrawerManager. */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            // Any host that is not a DrawerManager fails here with a clearer message rather than
            // later at first use.
            m_drawerManager = (DrawerManager)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DrawerManager");
        }
    }

    /** Called once per fragment when the fragment is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the system never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Instantiate the auxiliary fragment responsible for managing the data selection.
        FragmentManager     fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        DataSelectionFragment dataSelection = new DataSelectionFragment();

        // replace, not add, so the right drawer holds only one selection fragment, found by the
        // tag "fragment_data_selection".
        transaction.replace(R.id.right_drawer, dataSelection, "fragment_data_selection");
        transaction.commit();

        // After this registration the selection fragment may call onDataChanged, even before
        // onCreateView has run.
        m_dataObserver = dataSelection;
        dataSelection.addOnDataChangeListener(this);
    }

    /** Called by the system to have the fragment instantiate its UI */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stereonet__stereonet_fragment, parent, false);

        // Stereo net.
        m_stereoNet = view.findViewById(R.id.stereoNetPlot);

        // Show mean values.
        m_meanValues = view.findViewById(R.id.show_mean_values);
        // Each control takes its first state from the plot, and its listener is attached only
        // afterwards, so this setChecked call does not push a value back into the plot.
        m_meanValues.setChecked(m_stereoNet.getDrawMeanValues());
        m_meanValues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_stereoNet.setDrawMeanValues(isChecked);
            }
        });

        // Set initial mean values text.
        setMeanValuesText(m_stereoNet.getMeanDip(), m_stereoNet.getMeanAzimuth());

        // Draw planes.
        CheckBox planes = view.findViewById(R.id.draw_planes);
        planes.setChecked(m_stereoNet.getDrawPlanes());
        planes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_stereoNet.setDrawPlanes(isChecked);
            }
        });

        // Draw poles.
        CheckBox poles = view.findViewById(R.id.draw_poles);
        poles.setChecked(m_stereoNet.getDrawPoles());
        poles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_stereoNet.setDrawPoles(isChecked);
            }
        });

        // Equal area vs. equal angle projection.
        boolean equalArea = m_stereoNet.getEqualAreaScaling();

        // Only the equal-area button is set; its listener is attached after this, so setting it
        // causes no setEqualAreaScaling call.
        RadioButton equalAreaButton = view.findViewById(R.id.equal_area);
        equalAreaButton.setChecked(equalArea);

        RadioGroup radio = view.findViewById(R.id.projection_type);
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than equal_area selects equal-angle scaling.
                m_stereoNet.setEqualAreaScaling(checkedId == R.id.equal_area);
            }
        });

        return view;
    }

    /* Sets the text describing the average orientation of the selected data. */
    private void setMeanValuesText(float dip, float azimuth) {

        // This can be called from onActivityResult or a plot callback; it does nothing until the
        // view exists.
        if (m_meanValues == null)
            return;

        // Text.
        PlaneConvention convention = PlaneConvention.getPlaneConvention(getActivity());
        // The plot reports an azimuth, but the text shows the value that the current plane
        // convention preference derives from it.
        float rotation = convention.getRotationFromAzimuth(azimuth);

        // The text reads as the mean-plane label, the dip and then the converted angle, each in
        // the formats from Constants.
        String meanDip = getActivity().getString(R.string.mean_plane) + ": " + Constants.DIP.format(dip);
        meanDip += " / " + Constants.AZIMUTH_DEGREE.format(rotation);
        m_meanValues.setText(meanDip);
    }

    /** Create this fragment's options menu. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stereonet_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuId = item.getItemId();

        switch (menuId) {

            case R.id.action_settings: {

                // Launch the settings activity.
                Intent intent = new Intent(getActivity(), AppSettingsActivity.class);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 9 tells onActivityResult to refresh the mean text after settings
                // may have changed the convention.
                startActivityForResult(intent, 9);
                return true;
            }

            case R.id.action_select_data:
                // The auxiliary drawer is the right drawer holding the selection fragment put
                // there in onCreate.
                m_drawerManager.openAuxiliaryDrawer();
                return true;

            // The saved stereonet's URI is handed to EditActivity, and request code 0 brings its
            // result back for the toast.
            case R.id.action_save_stereonet: {

                // Save the stereonet to the project.
                Uri uri = m_stereoNet.saveStereonet(ModelManager.INSTANCE.project());

                // Edit the stereonet through the standard editing framework.
                Intent intent = EditActivity.createStereonet(getActivity(), uri);

                // We need to pass permission to the destination activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // StereonetFragment -> EditActivity.
                startActivityForResult(intent, 0);
                return true;
            }
        }

        // Menu items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        switch (requestCode) {

            // Settings activity may have changed the plane convention which impacts the reported dip and azimuth.
            case 9:

                if (m_stereoNet != null) {
                    setMeanValuesText(m_stereoNet.getMeanDip(), m_stereoNet.getMeanAzimuth());
                }
                break;

            // If the stereonet was saved then toast a message.
            case 0:
                // Three outcomes: RESULT_CANCELED means cancelled, EditActivity.DATA_CHANGED means
                // saved, and any other code counts as failed.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.save_cancelled, Toast.LENGTH_SHORT).show();
                } else if (resultCode == EditActivity.DATA_CHANGED) {
                    Toast.makeText(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // Request codes other than 9 and 0 go to the default handling.
                super.onActivityResult(requestCode, resultCode, resultIntent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // These registrations are paired with the removals in onPause, so a paused fragment gets
        // no drawer or mean-value callbacks.
        m_drawerManager.registerAuxiliaryDrawerListener(this);
        m_stereoNet.addOnMeanValuesChangeListener(this);

        // Set the StereoNet with the data selected at the project level.
        if (m_selectedData == null) {
            // This happens only while nothing has been selected, so later resumes keep the user's
            // selection. The project's full data set is the first selection.
            onDataChanged(ModelManager.INSTANCE.project().dataSet());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        m_drawerManager.unregisterAuxiliaryDrawerListener(this);
        m_stereoNet.removeOnMeanValuesChangeListener(this);
    }

    @Override
    public void onDestroy() {

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.findFragmentById(R.id.right_drawer);
        // The selection fragment outlives this one, so it stops calling onDataChanged here.
        m_dataObserver.removeOnDataChangeListener(this);

        super.onDestroy();
    }



    @Override
    public void onAuxiliaryDrawerOpened() {
        Log.d("com_selvevel_fieldmove_clino", this.toString() + " onAuxiliaryDrawerOpened");
    }

    @Override
    public void onAuxiliaryDrawerClosed() {
        Log.d("com_selvevel_fieldmove_clino", this.toString() + " onAuxiliaryDrawerClosed");
    }

    /** Notifies the StereoNet when the data selection changes. */
    @Override
    public void onDataChanged(Set<Datum> selectedData) {

        // Set equality compares contents, so an identical selection does not reload the plot. With
        // m_selectedData still null the test is false and the first call goes on. selectedData
        // must not be null.
        if (selectedData.equals(m_selectedData))
            return;

        m_selectedData = selectedData;
        // getHandles reads m_selectedData, so it has to be assigned first.
        m_handles = this.getHandles();

        m_stereoNet.setSelectedData(m_handles);
    }

    /** Package the native handles in the selected data. */
    private long[] getHandles() {

        // Build a native array for the JNI.
        long[] handles = new long[m_selectedData.size()];

        // Extract the native handles.
        int index = 0;

        for (Datum datum : m_selectedData) {
            handles[index++] = datum.nativeHandle();
        }

        return handles;
    }

    /** When the statistical average changes. */
    @Override
    public void onMeanValuesChanged(float dip, float azimuth) {
        // Called by the plot when the mean of the selected data is recomputed; it only rewrites
        // the label.
        setMeanValuesText(dip, azimuth);
    }
}
