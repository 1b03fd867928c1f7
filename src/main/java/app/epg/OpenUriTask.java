/*
 * Shows the playback controls, plays the channel URI built from the fragment's selectedChannelId,
 * then clears that id, so each run needs a fresh non-null id.
 */
package app.epg;

import android.content.ContentUris;

import app.db.ChannelContract;

public final class OpenUriTask implements Runnable {
    public final EpgPlaybackFragment fragment;

    public OpenUriTask(final EpgPlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.onControlsVisibilityChanged(true);
        fragment.playUri(ContentUris.withAppendedId(ChannelContract.CONTENT_URI, fragment.selectedChannelId));
        fragment.selectedChannelId = null;
    }
}
