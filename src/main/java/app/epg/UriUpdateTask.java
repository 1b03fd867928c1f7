/*
 * Posted task that shows a channel preview for a content id. It builds the channel Uri from the id
 * and skips the switch when that channel is already shown.
 */
package app.epg;

import android.content.ContentUris;
import android.net.Uri;

import app.db.ChannelContract;
import app.settings.UriHelper;

public final class UriUpdateTask implements Runnable {

    public final EpgPlaybackFragment owner;

    public final long contentId;

    public UriUpdateTask(EpgPlaybackFragment owner, long id) {
        this.owner = owner;
        this.contentId = id;
    }

    @Override
    public final void run() {
        EpgPlaybackFragment owner = this.owner;
        int flags = EpgPlaybackFragment.DEFAULT_FLAGS;
        owner.getClass();
        Uri uri = UriHelper.CHANNELS_URI;
        Uri uriBuild = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, this.contentId);
        Uri uri2 = owner.currentUri;
        // Only switch when the requested channel differs from the one already shown.
        if (uri2 == null || !uri2.buildUpon().clearQuery().build().equals(uriBuild)) {
            owner.showPreviewChannel(uriBuild);
        }
    }
}
