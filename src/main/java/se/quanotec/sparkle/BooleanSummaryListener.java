/*
 * Reacts to a boolean preference change by switching crash report collection on or off, and shows
 * a summary on a separate preference only while it is on.
 */
package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.settings.TvSettings;

public final class BooleanSummaryListener implements Preference.OnPreferenceChangeListener {

    public final Preference summaryPreference;
    public final TvSettings settings;

    public BooleanSummaryListener(@NonNull Preference summaryPreference, @NonNull TvSettings settings) {
        this.summaryPreference = summaryPreference;
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only Boolean values are handled; anything else returns false, so the framework rejects
        // the change and nothing is touched.
        if (newValue instanceof Boolean is) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(is);
            // A null summary clears the text, so the summary preference shows nothing while
            // collection is off.
            CharSequence summary = is ? settings.getEnabledSummary() : null;
            summaryPreference.setSummary(summary);
            return true;
        }
        return false;
    }
}
