/*
 * On a click, offers the entry's key to the change listener of the target fragment's preference
 * whose key matches the screen's key. Only if that listener accepts does it re-check the row
 * buttons so that only the clicked order is checked, and enable the row after the items only when
 * the clicked order is 2.
 */
package se.quanotec.sparkle.epg;

import android.view.View;
import android.widget.Checkable;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.LinkedHashMap;
import java.util.Map;

import se.quanotec.sparkle.R;

/**
 * Choice Click listener.
 *
 * On selection, passes the clicked key to the screen's preference and updates the buttons.
 *
 */
public final class ItemChoiceClickListener implements Preference.OnPreferenceClickListener {
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;
    public final PreferenceScreen screen;
    public final Map.Entry entry;
    public final LinkedHashMap items;

    public ItemChoiceClickListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment, PreferenceScreen screen, Map.Entry entry, LinkedHashMap items) {
        this.fragment = fragment;
        this.screen = screen;
        this.entry = entry;
        this.items = items;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        androidx.preference.PreferenceFragmentCompat mgr = (androidx.preference.PreferenceFragmentCompat) this.fragment.getTargetFragment();
        Preference show = mgr.findPreference(this.screen.getKey());
        if (show != null) {
            if (show.callChangeListener(this.entry.getKey())) {
                // Update buttons.
                for (int idx = 0; idx < this.items.size(); idx++) {
                    View view = this.fragment.getListView().getChildAt(idx);
                    Checkable button = view.findViewById(R.id.button);
                    button.setChecked(idx == preference.getOrder());
                }

                // Keys item_N with N = size + 1 name the row after the items; with three items
                // this is item_4.
                Preference header = this.fragment.findPreference("item_" + (this.items.size() + 1));
                if (header != null) {
                    header.setEnabled((preference.getOrder() == 2));
                }

                return true;
            }
        }
        return false;
    }
}
