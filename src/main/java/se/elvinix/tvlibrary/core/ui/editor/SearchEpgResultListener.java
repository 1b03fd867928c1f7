/*
 * Acts as the XMLTV parser callback for one EPG search over one stream source. For each parsed
 * channel whose name or one of its alternative names contains the query, it posts a
 * SearchEpgMatchTask to the fragment's main handler. Cancellation is delegated to the search's
 * result callback, so the parser can stop early. Programme entries are ignored.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import android.os.Handler;

import app.iptv.model.StreamSource;
import app.xmltv.XmltvParser;

import search.ResultCallback;
import search.SearchEpgMatchTask;

import epg.Channel;
import epg.ProgramData;

public final class SearchEpgResultListener implements XmltvParser.XmltvCallback {

    public final ResultCallback provider;
    public final SearchEpgActivity.EpgSearchFragment activity;
    public final String query;
    public final StreamSource channel;
    /**
     * Carried unchanged into every SearchEpgMatchTask posted by this listener, together with the
     * stream source.
     */
    public final int position;

    public SearchEpgResultListener(SearchEpgActivity.EpgSearchFragment activity, ResultCallback provider, String query, StreamSource channel, int position) {
        this.activity = activity;
        this.provider = provider;
        this.query = query;
        this.channel = channel;
        this.position = position;
    }

    @Override
    public boolean acceptsChannel(String channel) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        // Forwards to the ResultCallback, so cancelling the search there is also seen by the
        // parser through this listener.
        return provider.isCancelled();
    }

    @Override
    public void onChannel(Channel channel) {
        // Matching work is not done here; each hit is handed to the fragment's main handler as a
        // task that holds this listener, the searched stream source, the parsed channel and the
        // position.
        Handler handler = this.activity.mainHandler;
        // Names are lower-cased here and the query by the fragment, so matching ignores case.
        boolean isMatch = channel.name.toLowerCase().contains(this.query);
        if (isMatch) {
            handler.post(new SearchEpgMatchTask(this, this.channel, channel, this.position));
        } else {
            // Alternative names are compared ignoring case. The loop stops at the first hit, so at most
            // one task is posted per channel.
            for (String alternative : channel.alternativeNames()) {
                if (alternative.toLowerCase().contains(this.query)) {
                    handler.post(new SearchEpgMatchTask(this, this.channel, channel, this.position));
                    break;
                }
            }
        }
    }

    @Override
    public void onProgramme(ProgramData data) { }
}
