package search;

import app.iptv.model.StreamSource;
import epg.Channel;
import se.elvinix.tvlibrary.core.ui.editor.SearchEpgActivity;
import se.elvinix.tvlibrary.core.ui.editor.SearchEpgResultListener;

/**
 * Posted to the main thread for a matching channel: adds it to the row of its XMLTV source (the
 * source address names the row, position orders it).
 */
public final class SearchEpgMatchTask implements Runnable {
    public final SearchEpgResultListener listener;
    public final StreamSource stream;
    public final Channel channel;
    public final int position;

    public SearchEpgMatchTask(SearchEpgResultListener listener, StreamSource stream, Channel channel, int position) {
        this.listener = listener;
        this.stream = stream;
        this.channel = channel;
        this.position = position;
    }

    @Override
    public void run() {
        if (this.listener.provider.isCancelled() || !this.listener.activity.isAdded()) {
            return;
        }
        SearchEpgActivity.EpgSearchFragment.updateResultRow(this.listener.activity, this.stream.getUrl(), this.channel, this.position);
    }
}
