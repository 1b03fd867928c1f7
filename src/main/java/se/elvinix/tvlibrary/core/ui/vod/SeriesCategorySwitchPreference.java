package se.elvinix.tvlibrary.core.ui.vod;

import androidx.preference.SwitchPreference;

import app.catalog.provider.SeriesCategory;
import androidx.preference.PreferenceViewHolder;

public final class SeriesCategorySwitchPreference extends SwitchPreference {
    public final SeriesCategory seriesCategory;

    public SeriesCategorySwitchPreference(androidx.fragment.app.FragmentActivity context, SeriesCategory category) {
        super(context, null);
        this.seriesCategory = category;
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Only an explicit FALSE browsable gives false here. Null counts as true, matching how the
        // manage screen counts hidden categories.
        mChecked = !Boolean.FALSE.equals(seriesCategory.browsable);
        super.onBindViewHolder(holder);
    }
}
