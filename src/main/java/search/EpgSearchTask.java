package search;

import java.util.ArrayList;

import app.epg2.EpgSource;
import app.epg2.ScheduleBackend;
import app.iptv.model.StreamSource;
import logging.LogHelper;
import se.elvinix.tvlibrary.core.ui.editor.SearchEpgActivity;

/**
 * Searches every enabled XMLTV source of a schedule backend in turn; the source's index is its
 * result rows' position.
 */
public final class EpgSearchTask implements Runnable {
    public final SearchEpgActivity.EpgSearchFragment fragment;
    public final EpgSource source;
    public final LogHelper logHelper;
    public final ResultCallback callback;
    public final String query;

    public EpgSearchTask(SearchEpgActivity.EpgSearchFragment fragment, EpgSource source, LogHelper logHelper, ResultCallback callback, String query) {
        this.fragment = fragment;
        this.source = source;
        this.logHelper = logHelper;
        this.callback = callback;
        this.query = query;
    }

    @Override
    public void run() {
        ArrayList<StreamSource> streams = ((ScheduleBackend) this.source).getAllEpgSources();
        for (int i = 0; i < streams.size(); i++) {
            if (this.callback.isCancelled()) {
                return;
            }
            StreamSource stream = streams.get(i);
            if (!Boolean.FALSE.equals(stream.getEnabled())) {
                this.fragment.searchEpg(this.source, this.logHelper, this.callback, this.query, stream, i);
            }
        }
    }
}
