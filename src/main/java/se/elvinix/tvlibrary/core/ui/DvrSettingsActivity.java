/*
 * Hosts a leanback settings fragment for DVR options. PrefFragment loads the settings_dvr XML,
 * either whole or rooted at a nested screen's key, and reveals the reminder and series-recording
 * preferences if they exist. It then appends a section for each source ID from the settings store.
 * An authenticated source gets a disabled note about managing recordings at the source. A source
 * without recording enabled gets a disabled "not supported" note. Any other source gets a
 * storage-location picker plus start and stop time lists. A picked location comes back through the
 * activity result callback and is handed to SaveDvrLocationTask on the main thread.
 */
package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.epg2.EpgSource;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.settings2.SettingsStore;
import app.ui.SaveDvrLocationTask;

import java.util.ArrayList;

public class DvrSettingsActivity extends KeyNavigationActivity
{
    public static class DvrSettingsFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat
    {
        public static class PrefFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat
        {
            /**
             * Registered in the constructor because androidx requires registerForActivityResult to
             * be called before the fragment is created; registering later throws.
             */
            public final androidx.activity.result.ActivityResultLauncher<Intent> resultLauncher;

            public PrefFragment()
            {
                super();

                androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult resultContract = new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult();

                resultLauncher = registerForActivityResult(resultContract, new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>()
                {
                    @Override
                    public void onActivityResult(androidx.activity.result.ActivityResult result)
                    {
                        if (result != null)
                        {
                            Intent data = result.getData();
                            if (data != null && result.getResultCode() == Activity.RESULT_OK)
                            {
                                androidx.fragment.app.FragmentActivity activity = requireActivity();
                                // The result must carry the request_code that was sent, which is
                                // the source ID. A missing code gives -1, and then nothing is
                                // saved.
                                int requestCode = data.getIntExtra("request_code", -1);
                                // The chosen location is carried in the result Intent's action.
                                String location = data.getAction();
                                if (activity != null && requestCode >= 0)
                                {
                                    // Posting to the main looper runs the save as a later message
                                    // on the UI thread rather than inside this callback.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new SaveDvrLocationTask(PrefFragment.this, requestCode, activity, location));
                                }
                            }
                        }
                    }
                });
            }

            /**
             * Stores the list selection as an int. Every entry value must parse as an int, or persistString
             * throws NumberFormatException.
             */
            public static class IntListPreference extends ListPreference
            {
                public IntListPreference(Context context, AttributeSet attrs)
                {
                    super(context, attrs);
                }

                public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr)
                {
                    super(context, attrs);
                }

                @Override
                public final boolean persistString(String value)
                {
                    // For example, the entry value "15" is stored as the int 15.
                    return persistInt(Integer.parseInt(value));
                }

                @Override
                public final String getPersistedString(String defaultReturnValue)
                {
                    int value;
                    // A default such as "0" is parsed and used as the int default for the lookup.
                    if (defaultReturnValue != null)
                        value = getPersistedInt(Integer.parseInt(defaultReturnValue));
                    else
                    {
                        // With no default, reading with 0 and with 1 gives different results only
                        // when nothing is stored, so that case throws. If 5 is stored, both reads
                        // return 5 and the method returns "5".
                        if (getPersistedInt(0) != getPersistedInt(1))
                            throw new IllegalArgumentException("Cannot get an int without a default return value");
                        value = getPersistedInt(0);
                    }
                    return Integer.toString(value);
                }
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
            {
                // A null "root" adds the whole preference resource; a key replaces the screen with
                // the subtree at that key.
                String key = requireArguments().getString("root", null);
                int preferencesResId = requireArguments().getInt("preferenceResource");

                if (key == null)
                    addPreferencesFromResource(preferencesResId);
                else
                    setPreferencesFromResource(preferencesResId, key);

                Preference remindersEnabledPref = findPreference("reminders_enabled");
                if (remindersEnabledPref != null)
                {
                    remindersEnabledPref.setVisible(true);
                    // Turning reminders on requires requestPermissions(1) to return true when the
                    // activity is a BaseActivity; returning false rejects the change, so the
                    // switch stays off. Turning them off is always accepted.
                    remindersEnabledPref.setOnPreferenceChangeListener((preference, newValue) ->
                    {
                        if ((Boolean) newValue)
                        {
                            if (requireActivity() instanceof BaseActivity && !((BaseActivity) requireActivity()).requestPermissions(1))
                                return false;
                        }
                        return true;
                    });
                }

                Preference seriesRecordingOptionPref =  findPreference("series_recording_option");
                if (seriesRecordingOptionPref != null)
                    seriesRecordingOptionPref.setVisible(true);

                SettingsStore settings = new TvSettings(requireActivity());

                // Every listed source gets a section, whether or not it can record; the branches
                // below decide what it shows.
                ArrayList<Integer> sourceIds = (ArrayList<Integer>) settings.getSourceIds(true);
                for (int sourceId : sourceIds)
                {
                    // The resulting source supplies the names for the section title and the
                    // authentication check.
                    EpgSource source = ChannelKind.createRecord(requireActivity(), settings, null, sourceId);

                    PreferenceCategory sourceCategory = new PreferenceCategory(requireActivity(), null);
                    // Keyed "dvr_source_" plus the ID, for example "dvr_source_3".
                    sourceCategory.setKey("dvr_source_" + sourceId);
                    String title = source.getProviderName();
                    source.getSourceName();
                    // Gives, for example, "Provider (Tuner)", or just the provider name when the
                    // source name is empty.
                    title += !TextUtils.isEmpty(source.getSourceName()) ? " (" + source.getSourceName() + ")" : "";
                    sourceCategory.setTitle(title);
                    // The category is added to the screen, and the preferences for this source are
                    // added to the screen after it rather than inside the category; only their
                    // order groups them under it.
                    getPreferenceScreen().addPreference(sourceCategory);

                    // Authentication is checked first, so an authenticated source shows only the
                    // note, whatever its recording setting.
                    if (source.isAuthenticated())
                    {
                        Preference manageAtSourcePref = new Preference(requireActivity());
                        manageAtSourcePref.setTitle(String.format(getString(R.string.settings_dvr_manage_at_source), source.getProviderName()));
                        manageAtSourcePref.setVisible(true);
                        manageAtSourcePref.setSelectable(false);
                        manageAtSourcePref.setEnabled(false);
                        manageAtSourcePref.setLayoutResource(getPreferenceScreen().getLayoutResource());
                        getPreferenceScreen().addPreference(manageAtSourcePref);
                    }
                    else
                    {
                        if (!settings.isRecordingEnabled(sourceId))
                        {
                            Preference manageNotSupportedPref = new Preference(requireActivity());
                            manageNotSupportedPref.setTitle(getString(R.string.settings_dvr_manage_not_supported));
                            manageNotSupportedPref.setVisible(true);
                            manageNotSupportedPref.setSelectable(false);
                            manageNotSupportedPref.setEnabled(false);
                            manageNotSupportedPref.setLayoutResource(getPreferenceScreen().getLayoutResource());
                            getPreferenceScreen().addPreference(manageNotSupportedPref);
                        }
                        else
                        {
                            Preference dvrLocationPref = new Preference(requireActivity());
                            // Keyed by source ID, for example "3_dvr_location", so each source
                            // keeps its own location.
                            dvrLocationPref.setKey(sourceId + "_dvr_location");
                            dvrLocationPref.setPersistent(true);
                            dvrLocationPref.setTitle(getString(R.string.setup_input_settings_dvr));
                            String currentValue = settings.getDvrLocation(sourceId);
                            // The summary shows a display name for the stored location.
                            dvrLocationPref.setSummary(PathSelectorActivity.getStorageDisplayName(requireActivity(), currentValue));
                            dvrLocationPref.setVisible(true);
                            dvrLocationPref.setSelectable(true);
                            dvrLocationPref.setEnabled(true);
                            dvrLocationPref.setLayoutResource(getPreferenceScreen().getLayoutResource());
                            dvrLocationPref.setOnPreferenceClickListener(preference ->
                            {
                                Intent intent = new Intent(requireActivity(), PathSelectorActivity.class);
                                intent.putExtra("select_mode", 0);
                                intent.putExtra("select_description", getString(R.string.setup_input_settings_dvr));
                                intent.putExtra("show_location_disabled", true);
                                intent.putExtra("internal_location_size_limit", SettingsStore.timeoutMillis);
                                intent.putExtra("source_location_extension", "dvr");
                                // The source ID is sent as request_code so the result callback
                                // knows which source the chosen location belongs to.
                                intent.putExtra("request_code", sourceId);
                                resultLauncher.launch(intent);
                                return true;
                            });
                            getPreferenceScreen().addPreference(dvrLocationPref);

                            // Created from code with null attributes; everything is configured by
                            // the calls below.
                            IntListPreference dvrRecordingStartPref = new IntListPreference(requireActivity(), null, 0);
                            dvrRecordingStartPref.setKey(sourceId + "_dvr_start_time");
                            dvrRecordingStartPref.setPersistent(true);
                            dvrRecordingStartPref.setTitle(getString(R.string.setup_input_settings_dvr_recording_start));
                            // "%s" makes the ListPreference summary show the currently selected
                            // entry.
                            dvrRecordingStartPref.setSummary("%s");
                            dvrRecordingStartPref.setDialogTitle(getString(R.string.setup_input_settings_dvr_recording_start));
                            Context startContext = dvrRecordingStartPref.getContext();
                            dvrRecordingStartPref.setEntries(startContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_start_time_items));
                            dvrRecordingStartPref.setEntryValues(startContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_start_time_values));
                            // The default "0" must parse as an int, because IntListPreference
                            // converts it when reading.
                            dvrRecordingStartPref.setDefaultValue("0");
                            dvrRecordingStartPref.setVisible(true);
                            dvrRecordingStartPref.setSelectable(true);
                            dvrRecordingStartPref.setEnabled(true);
                            dvrRecordingStartPref.setLayoutResource(getPreferenceScreen().getLayoutResource());
                            getPreferenceScreen().addPreference(dvrRecordingStartPref);

                            // Same setup as the start-time list, but for the stop time, keyed
                            // "<id>_dvr_stop_time".
                            IntListPreference dvrRecordingStopPref = new IntListPreference(requireActivity(), null, 0);
                            dvrRecordingStopPref.setKey(sourceId + "_dvr_stop_time");
                            dvrRecordingStopPref.setPersistent(true);
                            dvrRecordingStopPref.setTitle(getString(R.string.setup_input_settings_dvr_recording_stop));
                            dvrRecordingStopPref.setSummary("%s");
                            dvrRecordingStopPref.setDialogTitle(getString(R.string.setup_input_settings_dvr_recording_stop));
                            Context stopContext = dvrRecordingStopPref.getContext();
                            dvrRecordingStopPref.setEntries(stopContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_stop_time_items));
                            dvrRecordingStopPref.setEntryValues(stopContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_stop_time_values));
                            dvrRecordingStopPref.setDefaultValue("0");
                            dvrRecordingStopPref.setVisible(true);
                            dvrRecordingStopPref.setSelectable(true);
                            dvrRecordingStopPref.setEnabled(true);
                            dvrRecordingStopPref.setLayoutResource(getPreferenceScreen().getLayoutResource());
                            getPreferenceScreen().addPreference(dvrRecordingStopPref);
                        }
                    }
                }
            }
        }

        /**
         * The first screen loads the whole settings_dvr resource, which is why "root" is null.
         */
        @Override
        public void onPreferenceStartInitialScreen()
        {
            PrefFragment prefFragment = new PrefFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_dvr);
            args.putString("root", null);
            prefFragment.setArguments(args);

            startPreferenceFragment(prefFragment);
        }

        /**
         * A nested screen opens as a new PrefFragment rooted at that screen's key; returning true
         * tells leanback the navigation has been handled.
         */
        @Override
        public boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, PreferenceScreen pref)
        {
            String key = pref.getKey();

            PrefFragment prefFragment = new PrefFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_dvr);
            args.putString("root", key);
            prefFragment.setArguments(args);

            startPreferenceFragment(prefFragment);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dvr);

        // A new fragment is added into R.id.settings_dvr only when there is no saved state.
        if (savedInstanceState != null)
        {
            return;
        }
        DvrSettingsFragment fragment = new DvrSettingsFragment();
        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
        // Replace, rather than add, leaves only this fragment in the settings_dvr container.
        transaction.replace(R.id.settings_dvr, fragment, null);
        transaction.commit();
    }
}
