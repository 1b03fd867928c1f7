/*
 * Once the language list has loaded, shows the label of the stored subtitle language on the screen
 * and installs the listener that handles later picks from that same list.
 */
package se.quanotec.sparkle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceScreen;

import app.settings.TvSettings;

import java.util.LinkedHashMap;

public final class LanguageSelectionListener implements SettingsActivity.MainSettings.MainSettingsFragment.LanguagesCallback {

    public final PreferenceScreen screen;
    public final TvSettings settings;
    public LanguageSelectionListener(PreferenceScreen screen, TvSettings settings) {
        this.screen = screen;
        this.settings = settings;
    }

    @Override
    public void onLanguagesLoaded(@NonNull LinkedHashMap languages) {
        // Looks up the stored language code; if the map has no such key, the label is null and the
        // summary is cleared.
        CharSequence currentLabel = (CharSequence) languages.get(settings.getOpenSubtitlesLanguage());

        screen.setSummary(currentLabel);
        // The change listener gets the same map, so later summaries use the same labels.
        screen.setOnPreferenceChangeListener(new SubtitleOptionChangeListener(this, languages));
    }
}
