/*
 * Applies a newly chosen subtitle language: it stores or clears the language in the shared
 * preferences, clears every channel's saved subtitle track in the channel provider, and resets the
 * preferred subtitle language. It then updates the screen summary and notifies live playback.
 */
package se.quanotec.sparkle;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.db.ChannelContract;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.ui.PlaybackFragment;

import java.util.TreeMap;

public final class SubtitleLanguageListener implements Preference.OnPreferenceChangeListener {
    public final TvSettings settings;
    public final PreferenceScreen screen;
    public final TreeMap labels;

    public SubtitleLanguageListener(TvSettings settings, PreferenceScreen screen, TreeMap labels) {
        this.settings = settings;
        this.screen = screen;
        this.labels = labels;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any value that is not a String, null included, is treated as no language and removes the
        // key.
        String subtitleLanguage = newValue instanceof String ? (String) newValue : null;
        SharedPreferences.Editor editor = settings.preferences.edit();
        if (subtitleLanguage != null) {
            editor.putString("subtitle_language", subtitleLanguage);
        } else {
            editor.remove("subtitle_language");
        }
        editor.apply();
        Uri baseUri = UriHelper.BASE_URI;
        Uri channelsUri = ChannelContract.CONTENT_URI;
        // Drop the subtitle track chosen per channel
        ContentResolver contentResolver = settings.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("subtitle_track_id", (String) null);
        // Only rows with a track set are updated, and each gets a null subtitle_track_id.
        contentResolver.update(channelsUri, values, "subtitle_track_id IS NOT NULL", null);
        // The preferred subtitle language held in settings is cleared as well.
        settings.setPreferredSubtitleLanguage(null);
        // The summary comes from the label map; a value with no label gives null and clears the
        // summary.
        screen.setSummary((CharSequence) labels.get(newValue));
        PlaybackFragment.PlaybackLiveState.getInstance().notifyPlaybackChanged();
        // Returns true for every value.
        return true;
    }
}
