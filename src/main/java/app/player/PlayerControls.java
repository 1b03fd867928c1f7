package app.player;

import se.elvinix.tvlibrary.core.ui.view.ItemList;

/**
 * The player's control rows, as PlaybackFragment.ActionHelper holds them.
 */
public final class PlayerControls {

    /**
     * Holds the adapter of the row of action buttons.
     */
    public static final class ControlsHolder {
        public ItemList.ItemAdapter actionAdapter;
    }
}
