package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.l0_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.epg2.EpgSource;
import app.prefs.PreferenceListFragment;
import app.prefs.SettingsHostFragment;
import app.result.ResultContract;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.ui.DeferredAction;
import se.quanotec.sparkle.R;

/**
 * Hosts the timeshift preferences in R.id.settings_timeshift.
 */
public class TimeshiftSettingsActivity extends KeyNavigationActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_timeshift);

        TimeshiftSettingsFragment settingsFragment = new TimeshiftSettingsFragment();

        l0_2 fragmentManager = y();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
        transaction.e(R.id.settings_timeshift, settingsFragment, null);
        transaction.g(false);
    }

    public static class TimeshiftSettingsFragment extends SettingsHostFragment {
        @Override
        public void C1() {
            androidx.fragment.app.s_2 preferenceFragment = new TimeshiftPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_timeshift);
            args.putString("root", null);
            preferenceFragment.y1(args);
            D1(preferenceFragment);
        }

        @Override
        public void m0(androidx.preference.b_2 preferenceFragment, PreferenceScreen preferenceScreen) {
            // A nested screen opens as a new fragment rooted at that screen's key within the same
            // resource.
            String key = preferenceScreen.D;
            androidx.fragment.app.s_2 screenFragment = new TimeshiftPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_timeshift);
            args.putString("root", key);
            screenFragment.y1(args);
            D1(screenFragment);
        }

        public static class TimeshiftPreferenceFragment extends PreferenceListFragment {
            public final androidx.fragment.app.r_2 resultLauncher;

            public TimeshiftPreferenceFragment() {
                // Created in the constructor, so the launcher exists before any preference click
                // uses it.
                resultLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2() {
                    @Override
                    public final void a(Object activityResult) {
                        if (activityResult != null) {
                            androidx.activity.result.a_2 result = (androidx.activity.result.a_2)activityResult;

                            if (result.t != null &&
                                    result.s == Activity.RESULT_OK) {
                                final androidx.fragment.app.y_2 activity = M0();
                                // request_code carries the source id set when launching. A missing
                                // code gives -1 and the result is ignored.
                                final int requestCode = result.t.getIntExtra("request_code", -1);
                                final String path = result.t.getAction();

                                if (activity != null && requestCode >= 0) {
                                    // Posted to the main looper, so the work runs after result
                                    // delivery has returned.
                                    new Handler(Looper.getMainLooper()).post(new DeferredAction(this, requestCode, activity, path));
                                }
                            }
                        }
                    }
                }, new ResultContract());
            }

            @Override
            public void F1(Bundle savedInstanceState, String rootKey) {
                // Reads the arguments set by TimeshiftSettingsFragment.
                String root = x.getString("root", null);
                int prefResId = x.getInt("preferenceResource");
                if (root == null) {
                    C1(prefResId);
                } else {
                    J1(prefResId, root);
                }

                final TvSettings settings = new TvSettings(M0());
                // Adds one category and one location entry per source. For source 5 the keys are
                // "timeshift_source_5" and "5_timeshift_location". The title is "Provider
                // (Source)", or just the provider when the source name is empty.
                for (final int sourceId : settings.getSourceIds(true)) {
                    EpgSource source = ChannelKind.createRecord(M0(), settings, null, sourceId);

                    PreferenceCategory category = new PreferenceCategory(M0(), null);
                    category.I("timeshift_source_" + sourceId);
                    category.O(source.getProviderName() +
                            (!TextUtils.isEmpty(source.getSourceName()) ? " (" + source.getSourceName() + ")" : ""));
                    o0.g.T(category);

                    Preference preference = new Preference(M0());
                    preference.I(sourceId + "_timeshift_location");
                    preference.L();
                    preference.O(S0(R.string.setup_input_settings_timeshift));
                    preference.M(PathSelectorActivity.getDisplayPath(M0(), settings.getTimeshiftLocation(sourceId)));
                    preference.P(true);
                    preference.K(true);
                    preference.E(true);
                    preference.X = o0.g.X;
                    preference.x = new Preference.d_2() {
                        @Override
                        public boolean a(Preference preference) {
                            Intent intent = new Intent(M0(), PathSelectorActivity.class);
                            intent.putExtra("select_mode", 0);
                            intent.putExtra("select_description", S0(R.string.setup_input_settings_timeshift));
                            // The server location is offered only when timeshift is enabled for
                            // this source.
                            intent.putExtra("show_location_server", settings.isTimeshiftEnabled(sourceId));
                            intent.putExtra("show_location_disabled", true);
                            intent.putExtra("use_home_folder_default", true);
                            // The source id travels as the request code, so the result is applied
                            // to the right source.
                            intent.putExtra("request_code", sourceId);
                            resultLauncher.a(intent);

                            return true;
                        }
                    };
                    o0.g.T(preference);
                }
            }
        }
    }
}
