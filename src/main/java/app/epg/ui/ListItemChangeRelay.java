package app.epg.ui;

import events.ChangeDispatcher;
import list.ListHolder;

/**
 * The list-item role split from PreferenceChangeListener (the merged class): it relays a library
 * list holder's item updates, which nothing of the program creates, so this file stays out of the
 * build.
 */
public final class ListItemChangeRelay implements ChangeDispatcher.ChangeListener {
    public final int index;
    public final Object state;
    public final Object item;

    @Override
    public void onChange(Object arg) {
        // Valid only for instances built with the ListItem constructor; otherwise the casts fail.
        ListHolder.BaseListener listener = (ListHolder.BaseListener)arg;
        listener.onItemUpdated(index, (ListHolder.ListItem)state, (ListHolder.ListItem)item);
    }

    public ListItemChangeRelay(int position, ListHolder.ListItem listItem, ListHolder.ListItem listItem1) {
        super();
        this.index = position;
        this.state = listItem;
        this.item = listItem1;
    }
}
