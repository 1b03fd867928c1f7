package app.epg;

/**
 * Kind 1 of the merged class ActionHandler: carries the live screen to its channel row presenter.
 */
public final class RowPresenterOwner {
    public final EpgPlaybackFragment target;

    public RowPresenterOwner(EpgPlaybackFragment target) {
        this.target = target;
    }
}
