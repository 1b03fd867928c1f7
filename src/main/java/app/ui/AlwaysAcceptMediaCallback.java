package app.ui;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Media session callback that reports every media button event as handled.
 */
public final class AlwaysAcceptMediaCallback extends MediaSessionCompat.Callback
{
    @Override
    public final boolean onMediaButtonEvent(Intent intent) {
        // Returning true consumes every media button, so the callback's default play and pause
        // handling never runs.
        return true;
    }
}
