/*
 * Stores a custom channel display-name filter for the source, keeping empty text as null, and sets
 * the summary. It then passes this preference's key to the target fragment's preference keyed like
 * the screen and returns true only if that listener accepts.
 */
package se.quanotec.sparkle.epg;

import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

/**
 * Edit Text Preference Listener.
 */
public final class TextValueChangeListener implements Preference.OnPreferenceChangeListener {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;
    public final PreferenceScreen screen;

    public TextValueChangeListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment, PreferenceScreen screen) {
        this.fragment = fragment;
        this.screen = screen;
    }

    @Override
    public final boolean onPreferenceChange(Preference pref, Object value) {
        if (value instanceof String) {
            // TextUtils.isEmpty treats both null and "" as empty, while whitespace-only text is
            // stored as it is.
            final String text = TextUtils.isEmpty((String) value) ? null : (String) value;

            // The summary and the repository are written before the target listener runs, so a
            // false return does not undo them.
            pref.setSummary(text);
            fragment.repository.setChannelDisplayNameCustomFilter(fragment.sourceId, text);

            androidx.preference.PreferenceFragmentCompat mgr = (androidx.preference.PreferenceFragmentCompat) fragment.getTargetFragment();
            Preference field = mgr.findPreference(this.screen.getKey());
            if (field != null) {
                if (field.callChangeListener(pref.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }
}
