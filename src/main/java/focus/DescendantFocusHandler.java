package focus;

import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;

/**
 * Set by PlaybackControlsPresenter on the controls layout while a row is bound: NavigationLayout
 * reads the presenter and the layout from it when focus enters its descendants.
 */
public final class DescendantFocusHandler implements NavigationLayout.FocusInDescendantsListener {

    public final Object presenter;
    public final Object layout;

    public DescendantFocusHandler(Object presenter, Object layout) {
        this.presenter = presenter;
        this.layout = layout;
    }
}
