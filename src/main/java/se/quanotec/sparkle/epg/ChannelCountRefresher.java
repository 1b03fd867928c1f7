package se.quanotec.sparkle.epg;

import app.settings.TvSettings;

public final class ChannelCountRefresher implements Runnable
{
    public final androidx.fragment.app.y_2 activity;

    public ChannelCountRefresher(androidx.fragment.app.y_2 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // A null activity makes this a no-op.
        if (this.activity != null)
        {
            TvSettings.SettingsLiveData allSettingsLiveData = TvSettings.SettingsLiveData.getInstance(this.activity);
            TvSettings repository = new TvSettings(this.activity);
            int channelSorting = repository.getEpgSorting();
            // Pushes only when the live value is missing or differs from the stored sorting, so an
            // equal value triggers no update.
            if (allSettingsLiveData.epgSortingData.d() == null || ((Integer) allSettingsLiveData.epgSortingData.d()).intValue() != channelSorting)
            {
                allSettingsLiveData.epgSortingData.l(channelSorting);
            }
        }
    }
}
