/*
 * Receives the reply to a playlist request and passes its first non-comment line, wrapped in a
 * Programme, to the stored callback; the callback gets null when the body is null, has no such
 * line, or parsing throws.
 */
package app.enigma2.timers;

import android.util.Log;

import app.crash.CrashlyticsSupport;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamDetailsCallback implements EpgSource.StatusListener {
    public final ResultCallback callback;

    public StreamDetailsCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onStatus(final int status, final String body) {
        Programme programme = null;
        if (body != null) {
            try {
                String line = null;
                // First line of the playlist that is not a comment
                Matcher matcher = Pattern.compile("^([^#].*)$", Pattern.MULTILINE).matcher(body);
                // Only the first match is used; empty lines never match because the group needs at
                // least one character.
                while (matcher.find() && matcher.groupCount() >= 1) {
                    line = matcher.group(1);
                    break;
                }
                if (line != null) {
                    programme = new Programme((String) null, line);
                }
            } catch (Exception e) {
                Log.e("di.o", "Unhandled exception when parsing stream details", e);
                CrashlyticsSupport.logException("Unhandled exception when parsing stream details", e);
            }
        }
        callback.onResult(programme);
    }
}
