/*
 * Runs one of three deferred jobs chosen by kind, with target, extra and payload cast per kind.
 * Kind 0 moves a search query to the front of the history and stores the list, and kind 1 focuses
 * an item view. Any other kind flushes and releases an AudioTrack, then posts a follow-up
 * runnable. The constructor only stores values, so a wrong type surfaces as ClassCastException in
 * run.
 */
package app.ui;

import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;


import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import se.elvinix.tvlibrary.core.ui.GlobalSearchActivity;
import se.elvinix.tvlibrary.core.ui.GlobalSearchTask;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import app.settings.TvSettings;

public final class MultiActionTask implements Runnable {
    /**
     * For 0: GlobalSearchTask, FragmentActivity and String query. For 1: ItemAdapter,
     * ItemViewHolder and focus state. For other values: AudioTrack, Handler and Runnable.
     */
    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object payload;
    public MultiActionTask(Object target,Object extra,Object payload,int kind) {
        this.kind=kind;
        this.target=target;
        this.extra=extra;
        this.payload=payload;
    }
    public final void run() {
        switch(this.kind) {
            case 0:
                GlobalSearchTask task=(GlobalSearchTask)this.target;

                GlobalSearchActivity.GlobalSearchFragment owner=task.searchFragment;
                int defaultIndex=GlobalSearchActivity.GlobalSearchFragment.defaultIndex;

                final androidx.fragment.app.FragmentActivity activity=(androidx.fragment.app.FragmentActivity)this.extra;
                final String query=(String)this.payload;

                // A null or empty query leaves the history unchanged.
                if(!TextUtils.isEmpty(query)) {
                    // Move the query to the front of the search history and store it.
                    Iterator items=owner.historyQueries.iterator();

                    while(items.hasNext()) if(query.equals(items.next())) items.remove();

                    // Every earlier copy was removed above, so each query appears once, newest
                    // first: history [a, b, a] with query a becomes [b], then [a, b].
                    owner.historyQueries.add(0,query);
                    new TvSettings(activity).setSearchHistory(owner.historyQueries);
                }
                break;
            case 1:
                ItemList.ItemAdapter adapter=(ItemList.ItemAdapter)this.target;
                ItemList.ItemViewHolder holder=(ItemList.ItemViewHolder)this.extra;
                Object state=this.payload;
                // With no list attached to the adapter, there is nothing to focus and the call is
                // skipped.
                if(adapter.listRef!=null) {
                    adapter.listRef.itemList.focusItemView(holder.itemView,holder.getBindingAdapterPosition(),state);
                }
                return;
            default:
                AudioTrack track=(AudioTrack)this.target;
                Handler handler=(Handler)this.extra;
                // The finally block posts the follow-up even if flush or release throws; the
                // exception still propagates afterwards.
                try {
                    track.flush();
                    track.release();
                } finally {
                    // Posting is skipped once the handler's looper thread has ended, since the
                    // runnable could never run there.
                    if(handler.getLooper().getThread().isAlive()) {
                        handler.post((Runnable)this.payload);
                    }
                }
        }
    }
}
