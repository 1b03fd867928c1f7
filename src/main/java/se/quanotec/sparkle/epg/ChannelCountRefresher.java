/*
 * Re-reads the stored EPG sorting setting and, when it differs from the shared settings LiveData,
 * posts it there so observers refresh their channel order.
 */
package se.quanotec.sparkle.epg;

import app.settings.TvSettings;

public final class ChannelCountRefresher implements Runnable
{
    public final androidx.fragment.app.FragmentActivity activity;

    public ChannelCountRefresher(androidx.fragment.app.FragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (this.activity != null)
        {
            TvSettings.SettingsLiveData allSettingsLiveData = TvSettings.SettingsLiveData.getInstance(this.activity);
            TvSettings repository = new TvSettings(this.activity);
            int channelSorting = repository.getEpgSorting();
            // Posting only on a difference, or when nothing has been posted yet, avoids redundant
            // observer notifications. postValue can be called from any thread.
            if (allSettingsLiveData.epgSortingData.getValue() == null || allSettingsLiveData.epgSortingData.getValue().intValue() != channelSorting)
            {
                allSettingsLiveData.epgSortingData.postValue(channelSorting);
            }
        }
    }
}
