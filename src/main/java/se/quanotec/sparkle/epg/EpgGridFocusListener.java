/*
 * Keeps an EpgController reference and implements ChannelGrid.PageScrollListener, declaring no
 * methods of its own.
 */
package se.quanotec.sparkle.epg;

public final class EpgGridFocusListener implements ChannelGrid.PageScrollListener {
    public final EpgController fragment;

    public EpgGridFocusListener(EpgController fragment) {
        this.fragment = fragment;
    }

}
