package se.elvinix.tvlibrary.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.fragment.app.l0_2;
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
    /**
     * Both entry points load R.xml.settings_dvr: C1 with a null root and m0 rooted at the clicked
     * PreferenceScreen.
     */
    public static class DvrSettingsFragment extends e1.f_2
    {
        public static class PrefFragment extends e1.e_2
        {
            public final androidx.fragment.app.r_2 resultLauncher;

            public PrefFragment()
            {
                super();

                d.c_2 resultContract = new d.c_2();

                // Receives PathSelectorActivity's result. The chosen location is the Intent
                // action, and request_code carries the source id set at launch.
                resultLauncher = (androidx.fragment.app.r_2) t1(new androidx.activity.result.b_2<androidx.activity.result.a_2>()
                {
                    @Override
                    public void a(androidx.activity.result.a_2 result)
                    {
                        if (result != null)
                        {
                            Intent data = result.t;
                            if (data != null && result.s == Activity.RESULT_OK)
                            {
                                androidx.fragment.app.y_2 activity = M0();
                                int requestCode = data.getIntExtra("request_code", -1);
                                String location = data.getAction();
                                // A missing request_code (default -1) or a negative one is
                                // ignored. Saving is posted to the main looper rather than run
                                // inline.
                                if (activity != null && requestCode >= 0)
                                {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new SaveDvrLocationTask(this, requestCode, activity, location));
                                }
                            }
                        }
                    }
                }, resultContract);
            }

            /**
             * Stores the list selection as an int. Every entry value must parse as an int, or D
             * throws NumberFormatException.
             */
            public static class IntListPreference extends ListPreference
            {
                public IntListPreference(Context context, AttributeSet attrs)
                {
                    super(context, attrs);
                }

                /**
                 * defStyleAttr is accepted but not passed on.
                 */
                public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr)
                {
                    super(context, attrs);
                }

                @Override
                public final void D(String value)
                {
                    C(Integer.parseInt(value));
                }

                @Override
                public final String l(String defaultReturnValue)
                {
                    int value;
                    // A non-null default must parse as an int, or NumberFormatException is thrown.
                    if (defaultReturnValue != null)
                        value = k(Integer.parseInt(defaultReturnValue));
                    else
                    {
                        if (k(0) != k(1))
                            throw new IllegalArgumentException("Cannot get an int without a default return value");
                        value = k(0);
                    }
                    return Integer.toString(value);
                }
            }

            @Override
            public void F1(Bundle savedInstanceState, String rootKey)
            {
                // root is null for the top screen and holds a PreferenceScreen key when the
                // fragment is opened through m0.
                String key = x.getString("root", null);
                int preferencesResId = x.getInt("preferenceResource");

                if (key == null)
                    C1(preferencesResId);
                else
                    J1(preferencesResId, key);

                Preference remindersEnabledPref = x("reminders_enabled");
                if (remindersEnabledPref != null)
                {
                    remindersEnabledPref.P(true);
                    // Turning reminders on is refused when the host is a BaseActivity and
                    // requestPermissions(1) returns false. Turning them off is always accepted.
                    remindersEnabledPref.w = (preference, newValue) ->
                    {
                        if ((Boolean) newValue)
                        {
                            if (M0() instanceof BaseActivity && !((BaseActivity) M0()).requestPermissions(1))
                                return false;
                        }
                        return true;
                    };
                }

                Preference seriesRecordingOptionPref =  x("series_recording_option");
                if (seriesRecordingOptionPref != null)
                    seriesRecordingOptionPref.P(true);

                SettingsStore settings = new TvSettings(M0());

                // The cast requires getSourceIds to return an ArrayList. Each source gets its own
                // category keyed "dvr_source_<id>".
                ArrayList<Integer> sourceIds = (ArrayList<Integer>) settings.getSourceIds(true);
                for (int sourceId : sourceIds)
                {
                    EpgSource source = ChannelKind.createRecord(M0(), settings, null, sourceId);

                    PreferenceCategory sourceCategory = new PreferenceCategory(M0(), null);
                    sourceCategory.I("dvr_source_" + sourceId);
                    String title = source.getProviderName();
                    source.getSourceName();
                    title += !TextUtils.isEmpty(null) ? " (" + source.getSourceName() + ")" : "";
                    sourceCategory.O(title);
                    o0.g.T(sourceCategory);

                    // Authenticated sources get a note to manage recordings at the source, and
                    // sources with recording off get a not-supported note. Only the remaining
                    // sources get location, start and stop settings.
                    if (source.isAuthenticated())
                    {
                        Preference manageAtSourcePref = new Preference(M0());
                        manageAtSourcePref.O(String.format(S0(R.string.settings_dvr_manage_at_source), source.getProviderName()));
                        manageAtSourcePref.P(true);
                        manageAtSourcePref.K(false);
                        manageAtSourcePref.E(false);
                        manageAtSourcePref.X = o0.g.X;
                        o0.g.T(manageAtSourcePref);
                    }
                    else
                    {
                        if (!settings.isRecordingEnabled(sourceId))
                        {
                            Preference manageNotSupportedPref = new Preference(M0());
                            manageNotSupportedPref.O(S0(R.string.settings_dvr_manage_not_supported));
                            manageNotSupportedPref.P(true);
                            manageNotSupportedPref.K(false);
                            manageNotSupportedPref.E(false);
                            manageNotSupportedPref.X = o0.g.X;
                            o0.g.T(manageNotSupportedPref);
                        }
                        else
                        {
                            Preference dvrLocationPref = new Preference(M0());
                            // Keys are per source, e.g. source 3 gives "3_dvr_location",
                            // "3_dvr_start_time" and "3_dvr_stop_time".
                            dvrLocationPref.I(sourceId + "_dvr_location");
                            dvrLocationPref.L();
                            dvrLocationPref.O(S0(R.string.setup_input_settings_dvr));
                            String currentValue = settings.getDvrLocation(sourceId);
                            dvrLocationPref.M(PathSelectorActivity.C(M0(), currentValue));
                            dvrLocationPref.P(true);
                            dvrLocationPref.K(true);
                            dvrLocationPref.E(true);
                            dvrLocationPref.X = o0.g.X;
                            // request_code carries sourceId so the result handler above knows
                            // which source's location to save.
                            dvrLocationPref.x = preference ->
                            {
                                Intent intent = new Intent(M0(), PathSelectorActivity.class);
                                intent.putExtra("select_mode", 0);
                                intent.putExtra("select_description", S0(R.string.setup_input_settings_dvr));
                                intent.putExtra("show_location_disabled", true);
                                intent.putExtra("internal_location_size_limit", SettingsStore.timeoutMillis);
                                intent.putExtra("source_location_extension", "dvr");
                                intent.putExtra("request_code", sourceId);
                                resultLauncher.a(intent);
                                return true;
                            };
                            o0.g.T(dvrLocationPref);

                            // The start and stop lists are IntListPreference, so their resource
                            // value arrays must hold int strings and match their item arrays in
                            // length.
                            IntListPreference dvrRecordingStartPref = new IntListPreference(M0(), null, 0);
                            dvrRecordingStartPref.I(sourceId + "_dvr_start_time");
                            dvrRecordingStartPref.L();
                            dvrRecordingStartPref.O(S0(R.string.setup_input_settings_dvr_recording_start));
                            dvrRecordingStartPref.M("%s");
                            dvrRecordingStartPref.g0 = S0(R.string.setup_input_settings_dvr_recording_start);
                            Context startContext = dvrRecordingStartPref.s;
                            dvrRecordingStartPref.m0 = startContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_start_time_items);
                            dvrRecordingStartPref.n0 = startContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_start_time_values);
                            dvrRecordingStartPref.M = "0";
                            dvrRecordingStartPref.P(true);
                            dvrRecordingStartPref.K(true);
                            dvrRecordingStartPref.E(true);
                            dvrRecordingStartPref.X = o0.g.X;
                            o0.g.T(dvrRecordingStartPref);

                            IntListPreference dvrRecordingStopPref = new IntListPreference(M0(), null, 0);
                            dvrRecordingStopPref.I(String.format("%d_dvr_stop_time", sourceId));
                            dvrRecordingStopPref.L();
                            dvrRecordingStopPref.O(S0(R.string.setup_input_settings_dvr_recording_stop));
                            dvrRecordingStopPref.M("%s");
                            dvrRecordingStopPref.g0 = S0(R.string.setup_input_settings_dvr_recording_stop);
                            Context stopContext = dvrRecordingStopPref.s;
                            dvrRecordingStopPref.m0 = stopContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_stop_time_items);
                            dvrRecordingStopPref.n0 = stopContext.getResources().getTextArray(R.array.setup_input_settings_dvr_recording_stop_time_values);
                            dvrRecordingStopPref.M = "0";
                            dvrRecordingStopPref.P(true);
                            dvrRecordingStopPref.K(true);
                            dvrRecordingStopPref.E(true);
                            dvrRecordingStopPref.X = o0.g.X;
                            o0.g.T(dvrRecordingStopPref);
                        }
                    }
                }
            }
        }

        @Override
        public void C1()
        {
            PrefFragment prefFragment = new PrefFragment();
            Bundle args = new Bundle();
            // A null root loads the top-level screen.
            args.putInt("preferenceResource", R.xml.settings_dvr);
            args.putString("root", null);
            prefFragment.y1(args);

            D1(prefFragment);
        }

        @Override
        public void m0(androidx.preference.b_2 caller, PreferenceScreen pref)
        {
            String key = pref.D;

            PrefFragment prefFragment = new PrefFragment();
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.settings_dvr);
            args.putString("root", key);
            // Reuses the same resource, rooted at the clicked screen.
            prefFragment.y1(args);

            D1(prefFragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dvr);

        // A new fragment is added into R.id.settings_dvr on every onCreate.
        DvrSettingsFragment fragment = new DvrSettingsFragment();
        l0_2 fm = y();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fm);
        transaction.e(R.id.settings_dvr, fragment, null);
        transaction.g(false);
    }
}
