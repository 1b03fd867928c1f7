/*
 * Fills a preference screen with one selectable row per loaded entry once the entry map arrives
 * through the languages callback. Each row gets an EntryPreference for its check mark and a
 * SelectEntryListener that reports the pick, and the list scrolls to the row matching the current
 * selection.
 */
package se.quanotec.sparkle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class EntryListBuilder implements SettingsActivity.MainSettings.MainSettingsFragment.LanguagesCallback {
    public final SettingsActivity.MainSettings.MainSettingsFragment fragment;
    public final String selectedKey;
    public final PreferenceScreen screen;

    public EntryListBuilder(SettingsActivity.MainSettings.MainSettingsFragment fragment,
                                    String selectedKey, PreferenceScreen screen) {
        this.fragment = fragment;
        this.selectedKey = selectedKey;
        this.screen = screen;
    }

    @Override
    public final void onLanguagesLoaded(LinkedHashMap result) {
        // Rows are added in the map's iteration order; keys become item_<key> and values, which
        // must be CharSequences, become titles.
        for (Object entry: result.entrySet()) {
            final Preference preference = new EntryPreference(this, fragment.requireActivity(),
                    (Map.Entry) entry);
            preference.setKey(String.format("item_%s", ((Map.Entry) entry).getKey()));
            preference.setTitle((CharSequence) ((Map.Entry) entry).getValue());
            preference.setPersistent(false);
            preference.setLayoutResource(R.layout.leanback_list_preference_item_single);
            preference.setOnPreferenceClickListener(new SelectEntryListener(this, (Map.Entry) entry));
            preference.setEnabled(true);
            screen.addPreference(preference);
            // Objects.equals lets a null selectedKey match a null key; map keys are unique, so at
            // most one row triggers the scroll.
            if (Objects.equals(((Map.Entry) entry).getKey(), selectedKey)) {
                fragment.scrollToPreference(preference);
            }
        }
    }
}
