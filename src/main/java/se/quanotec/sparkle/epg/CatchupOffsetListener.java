/*
 * Saves the catch-up offset picked for the source being edited and shows that offset's label as
 * the preference summary; the label comes from the offsets map that was passed in.
 */
package se.quanotec.sparkle.epg;

import androidx.preference.Preference;

import java.util.LinkedHashMap;

public final class CatchupOffsetListener implements Preference.OnPreferenceChangeListener
{
    public final SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment;
    public final Preference preference;
    public final LinkedHashMap<Long, CharSequence> offsets;

    public CatchupOffsetListener(SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment, Preference preference, LinkedHashMap<Long, CharSequence> offsets)
    {
        this.fragment = fragment;
        this.preference = preference;
        this.offsets = offsets;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue)
    {
        if (newValue instanceof Long)
        {
            SourceEditActivity.SourceEditFragment.SourceEditPreferences fragment = this.fragment;
            // An offset of 0 is stored as null, which clears the saved offset so the source falls
            // back to the default.
            fragment.repository.setCatchupOffset(fragment.sourceId, ((Long) newValue != 0) ? (Long) newValue : null);
            // A Long key that is not in the map, such as a value off the half-hour grid, gives a
            // null summary.
            this.preference.setSummary(this.offsets.get((Long)newValue));
            return true;
        }
        // Values that are not Long are rejected, so the preference keeps its previous value.
        return false;
    }
}
