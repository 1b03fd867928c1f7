package app.epg;

/**
 * Fixed entry of the player's overlay rows (program guide, channel guide, DVR, settings, movies,
 * series, multiview, search), told apart by id; shown by MenuItemPresenter with its icon and
 * title.
 */
public final class EmptyResultEvent {

    public final int id;
    public final Integer icon;
    public final String title;

    public EmptyResultEvent(int id, Integer icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }
}
