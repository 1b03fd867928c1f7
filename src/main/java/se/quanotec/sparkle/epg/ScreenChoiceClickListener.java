/*
 * Passes the clicked entry's key to the change listener of the target fragment's preference keyed
 * like the screen, then pops the back stack. The listener's result is ignored, and the click
 * always counts as handled.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.Map;

/**
 * Screen Choice Click listener.
 *
 * On selection, passes the clicked key to the screen's preference.
 *
 */
public final class ScreenChoiceClickListener implements Preference.OnPreferenceClickListener {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;
    public final PreferenceScreen screen;
    public final Map.Entry entry;

    public ScreenChoiceClickListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment, PreferenceScreen screen, Map.Entry entry) {
        this.fragment = fragment;
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        androidx.preference.PreferenceFragmentCompat mgr = (androidx.preference.PreferenceFragmentCompat) fragment.getTargetFragment();
        Preference show = mgr.findPreference(this.screen.getKey());
        if (show != null) {
            show.callChangeListener(this.entry.getKey());
        }

        // The pop runs even when no matching preference exists, so the choice screen closes in
        // every case.
        this.fragment.getParentFragmentManager().popBackStack();

        return true;
    }
}
