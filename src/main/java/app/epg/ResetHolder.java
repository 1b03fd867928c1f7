/*
 * Wraps an EpgPlaybackFragment so that reset can hide its channel indicator immediately and clear
 * its pending key input. ResultTask reads the owner through this holder to show a channel.
 */
package app.epg;

public final class ResetHolder {

    public final EpgPlaybackFragment owner;
    public ResetHolder(EpgPlaybackFragment owner) {
        this.owner = owner;
    }

    public final void reset() {
        EpgPlaybackFragment fragment = owner;
        int defaultFlags = EpgPlaybackFragment.DEFAULT_FLAGS;
        fragment.hideChannelIndicator(0L);
        fragment.keyInput = null;
    }
}
