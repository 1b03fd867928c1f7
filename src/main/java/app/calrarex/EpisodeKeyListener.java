/*
 * Key listener on an episode card that wraps left and right navigation inside a season row. Moving
 * backward on the first card jumps to the last card, and moving forward on the last card jumps to
 * the first. It finds the season's adapter through the fragment's seasonRows map, locates that
 * row's index in rowsAdapter, and asks the fragment to select the target item without smooth
 * scrolling. Every other case returns false, so normal focus handling proceeds.
 */
package app.calrarex;

import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import java.util.HashMap;

import app.catalog.provider.Episode;
import se.elvinix.tvlibrary.core.ui.vod.SeriesEpisodesActivity;

public final class EpisodeKeyListener implements View.OnKeyListener {
    public final EpisodePresenter presenter;
    public final Episode episode;
    public final Presenter.ViewHolder row;

    public EpisodeKeyListener(EpisodePresenter presenter, Episode episode, Presenter.ViewHolder row) {
        this.presenter = presenter;
        this.episode = episode;
        this.row = row;
    }

    @Override
    public final boolean onKey(View view, int index, KeyEvent event) {
        // Action 0 is KeyEvent.ACTION_DOWN, so only the press is handled, not the release. Codes
        // 21 and 22 are KEYCODE_DPAD_LEFT and KEYCODE_DPAD_RIGHT.
        if (event.getAction() == 0) {
            int keyCode = event.getKeyCode();
            if (keyCode == 21 || keyCode == 22) {
                SeriesEpisodesActivity.SeriesEpisodesFragment fragment = this.presenter.activity;
                if (fragment != null) {
                    int layoutDirection = this.row.view.getLayoutDirection();
                    int position = -1;
                    int direction;
                    // Layout direction 1 is View.LAYOUT_DIRECTION_RTL, where the right key means
                    // backward. Direction is therefore -1 for right in RTL or left in LTR, and 1
                    // otherwise.
                    if (layoutDirection == 1 ? event.getKeyCode() == 22 : event.getKeyCode() == 21) {
                        direction = -1;
                    } else {
                        direction = 1;
                    }
                    HashMap seasonRows = fragment.seasonRows;
                    Episode episode = this.episode;
                    if (seasonRows.containsKey(episode.season)) {
                        androidx.leanback.widget.ArrayObjectAdapter seasonAdapter = (androidx.leanback.widget.ArrayObjectAdapter) fragment.seasonRows.get(episode.season).getAdapter();
                        androidx.leanback.widget.ArrayObjectAdapter rowAdapter = fragment.rowsAdapter;
                        if (rowAdapter != null) {
                            // Finds this season's row by adapter identity. Position stays -1 if
                            // rowsAdapter is null or no ListRow holds that adapter, and then no
                            // wrap happens.
                            for (int rowIndex = 0; rowIndex < fragment.rowsAdapter.size(); rowIndex++) {
                                if (fragment.rowsAdapter.get(rowIndex) instanceof androidx.leanback.widget.ListRow && ((androidx.leanback.widget.ListRow) fragment.rowsAdapter.get(rowIndex)).getAdapter() == seasonAdapter) {
                                    position = rowIndex;
                                    break;
                                }
                            }
                        }
                        if (position >= 0) {
                            int episodeIndex = SeriesEpisodesActivity.SeriesEpisodesFragment.findEpisodeIndex(seasonAdapter, episode);
                            Integer target;
                            // Wraps only at the edges. With 5 episodes, index 0 moving backward
                            // targets 4, and index 4 moving forward targets 0. Any other index
                            // leaves target null and the key unconsumed.
                            if (episodeIndex == 0 && direction < 0) {
                                target = seasonAdapter.size() - 1;
                            } else if (episodeIndex == seasonAdapter.size() - 1 && direction > 0) {
                                target = 0;
                            } else {
                                target = null;
                            }
                            if (target != null) {
                                ListRowPresenter.SelectItemViewHolderTask selection = new ListRowPresenter.SelectItemViewHolderTask(target);
                                selection.setSmoothScroll(false);
                                // Returning true consumes the key, so the default focus move does
                                // not also run.
                                fragment.setSelectedPosition(position, true, selection);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
