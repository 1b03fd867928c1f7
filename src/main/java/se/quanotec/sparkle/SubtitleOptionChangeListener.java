/*
 * Stores the external subtitle language picked from the list and refreshes the summary, reusing
 * the settings and screen of the LanguageSelectionListener that installed it.
 */
package se.quanotec.sparkle;

import android.content.SharedPreferences;

import androidx.preference.Preference;

import app.settings.TvSettings;

import java.util.LinkedHashMap;

public final class SubtitleOptionChangeListener implements Preference.OnPreferenceChangeListener {

    public final LanguageSelectionListener parentListener;
    public final LinkedHashMap labels;

    public SubtitleOptionChangeListener(LanguageSelectionListener parentListener, LinkedHashMap labels) {
        this.parentListener = parentListener;
        this.labels = labels;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        TvSettings settings = parentListener.settings;
        // Non-String values, including null, remove the stored language instead of storing it.
        String language = newValue instanceof String ? (String) newValue : null;
        SharedPreferences.Editor editor = settings.preferences.edit();
        if (language != null) {
            editor.putString("subtitle_external_opensubtitles_language", language);
        } else {
            editor.remove("subtitle_external_opensubtitles_language");
        }
        editor.apply();
        // Labels come from the same map the parent used for the first summary; an unknown value
        // clears it.
        parentListener.screen.setSummary((CharSequence) labels.get(newValue));
        // Every value is accepted.
        return true;
    }
}
