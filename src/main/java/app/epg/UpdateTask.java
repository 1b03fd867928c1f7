package app.epg;

import android.util.Pair;

import java.util.ArrayList;

import app.epg.ui.ProgramEntry;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment.AsyncMovieAdapter;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object items;
    public final Object selected;

    public UpdateTask(Object target, Object items, Object selected, int type) {
        this.kind = type;
        this.target = target;
        this.items = items;
        this.selected = selected;
    }

    /**
     * Always sets kind 1 and takes selected before items.
     */
    public UpdateTask(AsyncMovieAdapter target, Integer selected, ArrayList items) {
        this.kind = 1;
        this.target = target;
        this.selected = selected;
        this.items = items;
    }

    @Override
    public final void run() {
        int type = this.kind;
        Object target = this.target;
        Object items = this.items;
        Object selected = this.selected;

        switch(type) {
            case 0:
                ItemList list = (ItemList) target;

                ArrayList items2 = (ArrayList) items;
                ProgramEntry entry = (ProgramEntry) selected;

                list.z0(items2, false);
                // Selects the given entry, or the last row when none is given; an absent entry or
                // an empty list gives -1.
                list.setSelectedPosition(entry != null ? list.getItems().indexOf(entry) : list.getItems().size() -1);
                return;
            case 1:
                AsyncMovieAdapter adapter = (MovieBrowseFragment.AsyncMovieAdapter) target;

                Object id = selected;
                ArrayList thumbnails = (ArrayList) items;

                adapter.getClass();
                // Only the list's size is passed, not its contents.
                adapter.b((Integer) id, thumbnails.size()); // could throw a class cast exception
                break;
            default:
                androidx.media3.exoplayer.h_2.a_2 mediaSource = (androidx.media3.exoplayer.h_2.a_2) target;

                Pair pair = (Pair) items;
                androidx.media3.exoplayer.source.MediaLoadData loadEvent = (androidx.media3.exoplayer.source.MediaLoadData) selected;

                // Pair first must be an Integer and second the matching source type; both are
                // unpacked for this call.
                mediaSource.this$0.i.I((Integer) pair.first, (androidx.media3.exoplayer.source.MediaSource.MediaPeriodId) pair.second, loadEvent);
                break;
        }

    }
}
