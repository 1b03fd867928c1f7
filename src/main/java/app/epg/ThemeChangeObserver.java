package app.epg;

import java.util.Objects;

import se.quanotec.sparkle.SettingsActivity;

/**
 * Kind 0 of the merged class ObserverCallback: closes the settings screen when the theme changes,
 * so it opens again in the new theme.
 */
public final class ThemeChangeObserver implements androidx.lifecycle.Observer {
    public final SettingsActivity.SourcesSettings.SourcesSettingsFragment target;

    public ThemeChangeObserver(final SettingsActivity.SourcesSettings.SourcesSettingsFragment target) {
        this.target = target;
    }

    @Override
    public final void onChanged(final Object obj) {
        final Integer syncId = (Integer) obj;
        final SettingsActivity.SourcesSettings.SourcesSettingsFragment fragment = target;
        // Objects.equals lets null match null, so repeating the same id never finishes the
        // activity.
        if (!Objects.equals(fragment.currentTheme, syncId)) {
            fragment.currentTheme = syncId;
            fragment.getActivity().finish();
        }
    }
}
