package se.elvinix.tvlibrary.core.ui.vod;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

/** The items of a movie row whose movies are not loaded yet: one empty card per grid column. */
public final class PlaceholderRowAdapter extends ObjectAdapter {

    public PlaceholderRowAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return MovieBrowseFragment.AsyncMovieAdapter.columnCount;
    }

    @Override
    public Object get(int position) {
        return position;
    }
}
