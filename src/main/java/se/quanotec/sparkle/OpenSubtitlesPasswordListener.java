/*
 * Stores a newly entered external subtitle account password in the shared preferences and shows it
 * as the editor's summary, but only when it differs from the stored one.
 */
package se.quanotec.sparkle;

import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import app.settings.TvSettings;

import java.util.Objects;

import se.elvinix.tvlibrary.core.ui.editor.SummaryEditPreference;

public final class OpenSubtitlesPasswordListener implements Preference.OnPreferenceChangeListener {

    public final TvSettings settings;
    public final SummaryEditPreference summary;

    public OpenSubtitlesPasswordListener(@NonNull TvSettings settings, @NonNull SummaryEditPreference summary) {
        this.settings = settings;
        this.summary = summary;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Non-String values, and a value equal to the stored password, return false, so nothing is
        // written and the change is rejected.
        if (newValue instanceof String && !Objects.equals(settings.getOpenSubtitlesPassword(), newValue.toString())) {
            summary.setSummary(newValue.toString());
            String password = newValue.toString();
            SharedPreferences.Editor editor = settings.preferences.edit();
            // An empty string removes the key instead of storing an empty value.
            if (!TextUtils.isEmpty(password)) {
                editor.putString("subtitle_external_opensubtitles_password", password);
            } else {
                editor.remove("subtitle_external_opensubtitles_password");
            }
            // apply writes the edit in the background; returning true then accepts the change.
            editor.apply();
            return true;
        }
        return false;
    }
}
