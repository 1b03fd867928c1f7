/*
 * Stores or clears the startup channel when a boolean preference on the channel edit screen
 * changes. A new value of Boolean.TRUE makes a channel content URI from the edited item's channel
 * ID and hands it to the settings host. Any other value, including false or null, passes null
 * instead.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.content.ContentUris;
import android.net.Uri;

import androidx.preference.Preference;

import app.db.ChannelContract;
import app.settings.TvSettings;
import app.settings.UriHelper;

public final class ChannelEditPreferenceListener implements Preference.OnPreferenceChangeListener {

    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment channelEditItem;
    public final TvSettings host;

    public ChannelEditPreferenceListener(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment channelEditItem,
                                         TvSettings host) {
        this.channelEditItem = channelEditItem;
        this.host = host;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Uri channelUri = null;
        if (Boolean.TRUE.equals(newValue)) {
            long channelId = this.channelEditItem.channelId;
            Uri baseUri = UriHelper.BASE_URI;
            // The edited channel's ID is appended as the last path segment of the contract's
            // content URI; for example, ID 42 yields that URI followed by "/42".
            channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId);
        }
        host.setStartupChannelUri(channelUri);
        // Returning true lets the preference store the new value, whichever branch ran.
        return true;
    }
}
