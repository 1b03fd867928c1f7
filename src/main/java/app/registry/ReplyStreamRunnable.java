/*
 * Runnable that, when run, wraps the stored URL in a Programme with a null first argument and
 * passes it to the callback. A null callback makes run do nothing.
 */
package app.registry;

import app.iptv.model.Programme;

import app.epg2.ResultCallback;

public final class ReplyStreamRunnable implements Runnable {
    public final ResultCallback callback;
    public final String url;

    public ReplyStreamRunnable(final String url, final ResultCallback listener) {
        this.callback = listener;
        this.url = url;
    }

    @Override
    public void run() {
        if (callback != null)
        {
            Programme details = new Programme((String) null,
                    url);
            callback.onResult(details);
        }
    }
}
