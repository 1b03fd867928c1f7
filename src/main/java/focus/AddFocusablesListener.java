package focus;

import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;

/**
 * Set by PlaybackControlsPresenter on the controls layout while a row is bound: NavigationLayout
 * reads the presenter, its view holder and the layout from it when collecting focusables.
 */
public final class AddFocusablesListener implements NavigationLayout.AddFocusablesListener {

    public final Object presenter;
    public final Object viewHolder;
    public final Object layout;

    public AddFocusablesListener(Object presenter, Object viewHolder, Object layout) {
        this.presenter = presenter;
        this.viewHolder = viewHolder;
        this.layout = layout;
    }
}
