/*
 * Runnable that answers the callback with a Programme holding the stored URL, built with a null
 * first argument, and does nothing when the callback is null. It behaves the same as
 * ReplyStreamRunnable.
 */
package app.registry;

import app.iptv.model.Programme;

import app.epg2.ResultCallback;

public final class ReplyUrlRunnable implements Runnable {
    public final ResultCallback callback;
    public final String url;

    public ReplyUrlRunnable(final String url, final ResultCallback listener) {
        this.callback = listener;
        this.url = url;
    }

    @Override
    public void run() {
        if (callback != null)
        {
            Programme details = null;
            details = new Programme((String) null, url);
            callback.onResult(details);
        }
    }
}
