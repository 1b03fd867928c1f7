/*
 * Settings screen with one timeshift location preference per configured source. The activity hosts
 * a leanback settings fragment, which starts a preference fragment for the root screen or for any
 * nested screen of the same XML file. That fragment adds a category and a location row for each
 * source id. Clicking a row opens PathSelectorActivity with the source id as request_code. The
 * result callback puts the chosen path into that row's summary and saves it in TvSettings under
 * "<id>_timeshift_location".
 */
package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.epg2.EpgSource;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import se.quanotec.sparkle.R;

public class TimeshiftSettingsActivity extends KeyNavigationActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_timeshift);

        TimeshiftSettingsFragment settingsFragment = new TimeshiftSettingsFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Puts the settings fragment into the layout's settings_timeshift container.
        transaction.replace(R.id.settings_timeshift, settingsFragment, null);
        transaction.commit();
    }

    public static class TimeshiftSettingsFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
        @Override
        public void onPreferenceStartInitialScreen() {
            androidx.fragment.app.Fragment preferenceFragment = new TimeshiftPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_timeshift);
            // A null root makes onCreatePreferences add the whole XML file.
            args.putString("root", null);
            preferenceFragment.setArguments(args);
            startPreferenceFragment(preferenceFragment);
        }

        @Override
        public boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
            String key = preferenceScreen.getKey();
            androidx.fragment.app.Fragment screenFragment = new TimeshiftPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_timeshift);
            // The nested screen's key becomes the root, so only that subtree is shown.
            args.putString("root", key);
            screenFragment.setArguments(args);
            startPreferenceFragment(screenFragment);
            // True tells the settings fragment the screen change was handled here.
            return true;
        }

        public static class TimeshiftPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * Registered in the constructor because registerForActivityResult must be called
             * before the fragment is created.
             */
            public final androidx.activity.result.ActivityResultLauncher<Intent> resultLauncher;

            public TimeshiftPreferenceFragment() {
                resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                    @Override
                    public final void onActivityResult(androidx.activity.result.ActivityResult activityResult) {
                        if (activityResult != null) {
                            androidx.activity.result.ActivityResult result = activityResult;

                            // Only a RESULT_OK result carrying data is used; a cancelled picker
                            // changes nothing.
                            if (result.getData() != null &&
                                    result.getResultCode() == Activity.RESULT_OK) {
                                final androidx.fragment.app.FragmentActivity activity = requireActivity();
                                // The source id sent out as request_code comes back here; a
                                // missing extra gives -1, which the check below ignores.
                                final int requestCode = result.getData().getIntExtra("request_code", -1);
                                // The picker returns the chosen path as the action string of its
                                // result intent.
                                final String path = result.getData().getAction();

                                if (activity != null && requestCode >= 0) {
                                    // Posted to the main looper, so the update runs after this
                                    // callback returns.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        // The chosen location becomes the summary and is stored
                                        // under "<id>_timeshift_location"; an empty one is removed.
                                        Preference location = findPreference(requestCode + "_timeshift_location");
                                        // If the row is not on the current screen, nothing is
                                        // saved either.
                                        if (location == null)
                                            return;
                                        location.setSummary(PathSelectorActivity.getTimeshiftDisplayName(activity, path));
                                        android.content.SharedPreferences.Editor editor = new TvSettings(activity).preferences.edit();
                                        if (!TextUtils.isEmpty(path))
                                            editor.putString(requestCode + "_timeshift_location", path);
                                        else
                                            editor.remove(requestCode + "_timeshift_location");
                                        editor.apply();
                                    });
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // The root and resource are read from the arguments rather than the rootKey
                // parameter.
                String root = requireArguments().getString("root", null);
                int prefResId = requireArguments().getInt("preferenceResource");
                if (root == null) {
                    addPreferencesFromResource(prefResId);
                } else {
                    // With a root key, setPreferencesFromResource shows only the subtree under
                    // that key.
                    setPreferencesFromResource(prefResId, root);
                }

                final TvSettings settings = new TvSettings(requireActivity());
                // Runs for whichever screen is shown, so the category and row are added for each
                // source id the settings return.
                for (final int sourceId : settings.getSourceIds(true)) {
                    EpgSource source = ChannelKind.createRecord(requireActivity(), settings, null, sourceId);

                    PreferenceCategory category = new PreferenceCategory(requireActivity(), null);
                    category.setKey("timeshift_source_" + sourceId);
                    // A provider "A" with source name "B" gives "A (B)"; an empty source name
                    // leaves just "A".
                    category.setTitle(source.getProviderName() +
                            (!TextUtils.isEmpty(source.getSourceName()) ? " (" + source.getSourceName() + ")" : ""));
                    getPreferenceScreen().addPreference(category);

                    Preference preference = new Preference(requireActivity());
                    // Same key the result callback looks up and writes to preferences.
                    preference.setKey(sourceId + "_timeshift_location");
                    preference.setPersistent(true);
                    preference.setTitle(getString(R.string.setup_input_settings_timeshift));
                    // Summary starts from the location currently stored for this source.
                    preference.setSummary(PathSelectorActivity.getTimeshiftDisplayName(requireActivity(), settings.getTimeshiftLocation(sourceId)));
                    preference.setVisible(true);
                    preference.setSelectable(true);
                    preference.setEnabled(true);
                    // Uses the screen's layout resource so the added row matches the XML rows.
                    preference.setLayoutResource(getPreferenceScreen().getLayoutResource());
                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(requireActivity(), PathSelectorActivity.class);
                            intent.putExtra("select_mode", 0);
                            intent.putExtra("select_description", getString(R.string.setup_input_settings_timeshift));
                            // The server location is offered only when timeshift is enabled for
                            // this source.
                            intent.putExtra("show_location_server", settings.isTimeshiftEnabled(sourceId));
                            intent.putExtra("show_location_disabled", true);
                            intent.putExtra("use_home_folder_default", true);
                            // Echoed back in the result so the callback knows which source's row
                            // to update.
                            intent.putExtra("request_code", sourceId);
                            resultLauncher.launch(intent);

                            return true;
                        }
                    });
                    getPreferenceScreen().addPreference(preference);
                }
            }
        }
    }
}
