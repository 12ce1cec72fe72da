package com.selvevel.fieldmove.clino.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;

/**
 * This class loads the preferences.xml, sets preference summaries and manages updating
 * the summary text as preferences are saved or changed.
 */
public class AppSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences m_appPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences); //load preferences from xml

        // The shared preferences are read only after addPreferencesFromResource has built the
        // screen, so summaries can be set right away.
        m_appPrefs = getPreferenceScreen().getSharedPreferences();

        setPreferenceSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){

        Preference preference = findPreference(key);

        // It's possible that a preference is associated with this listener but not with this
        // PreferenceFragment, in which case it doesn't belong to this activity.
        if (null == preference)
            return;

        //update and display the summary for the preference item
        setPreferenceSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered only while the fragment is resumed, so summary updates never
        // reach a paused screen.
        m_appPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        m_appPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Refreshes every summary together, so one change to any key redraws them all.
     */
    private void setPreferenceSummaries() {

        //calibrate_accelerometer
        Preference calibrateAccelerometer_Preference = findPreference(getString(R.string.pref_calibrateAccelerometer_key));

        // This default is shown until a value has been saved under the key.
        String defaultValue = getString(R.string.pref_calibrateAccelerometer_default);
        String calibrateAccelerometerValue = m_appPrefs.getString(
                calibrateAccelerometer_Preference.getKey(), defaultValue);

        calibrateAccelerometer_Preference.setSummary(calibrateAccelerometerValue);

        //plane_convention
        ListPreference planeConvention_Preference = (ListPreference) findPreference(getString(R.string.pref_planeConvention_key));

        // getEntry gives the label for the stored value, not the raw value, so the summary reads
        // like the list entry.
        CharSequence planeConventionLabel = planeConvention_Preference.getEntry();

        planeConvention_Preference.setSummary(planeConventionLabel);

        //compass_sample_size
        ListPreference sampleSize_Preference = (ListPreference) findPreference(getString(R.string.pref_compassSampleSize_key));

        CharSequence sampleSizeLabel = sampleSize_Preference.getEntry();

        sampleSize_Preference.setSummary(sampleSizeLabel);

        //version
        Preference version_Preference = findPreference(getString(R.string.pref_version_key));
        String versionName = ModelManager.INSTANCE.getAppVersion(getActivity());

        version_Preference.setSummary(versionName);
    }
}
