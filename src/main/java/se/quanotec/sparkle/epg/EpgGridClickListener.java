/*
 * Keeps an EpgController reference and implements ChannelGrid.ChildFocusListener, declaring no
 * methods of its own.
 */
package se.quanotec.sparkle.epg;

public final class EpgGridClickListener implements ChannelGrid.ChildFocusListener {
    public final EpgController fragment;

    public EpgGridClickListener(EpgController fragment) {
        this.fragment = fragment;
    }

}
