package app.enigma2.timers;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * Runnable used to create a timer on Enigma2.
 *
 *  - source     : Enigma2Source used to send the requests
 *  - channelRef : String reference of the channel for the timer
 *  - eventId    : String event id (may be null)
 *  - begin, end : Long times (millis since epoch)
 *  - name       : String title for the timer
 *  - callback   : ResultCallback<ProgramEntry> notified with the resulting entry (may be null)
 *
 * Behavior:
 * 1) Looks up an existing ProgramEntry. If it is disabled, its status is toggled and the
 *    entry is looked up again on success (null otherwise).
 * 2) Otherwise the timer is added by event id when one is given, else by begin/end and
 *    name; on success the entry is looked up again.
 *
 * Errors are logged and callback.onResult(...) is still invoked with the current entry.
 */
public final class AddTimerTask implements Runnable {

    private final Enigma2Source source;
    private final String channelRef;
    private final String eventId;
    private final Long begin;
    private final Long end;
    private final String name;
    private final ResultCallback<ProgramEntry> callback;

    /**
     * Constructor order is source, begin, end, channelRef, eventId, name, callback, which differs
     * from the field order.
     */
    public AddTimerTask(Enigma2Source source,
                        Long begin,
                        Long end,
                        String channelRef,
                        String eventId,
                        String name,
                        ResultCallback<ProgramEntry> callback) {
        this.source = source;
        this.channelRef = channelRef;
        this.eventId = eventId;
        this.begin = begin;
        this.end = end;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public void run() {
        final String channelRef = this.channelRef;
        final String eventId = this.eventId;
        final Long begin = this.begin;
        final Long end = this.end;
        final String name = this.name;
        final Enigma2Source source = this.source;
        final Format format = source.format;
        final String url = source.baseUrl;
        final ResultCallback<ProgramEntry> callback = this.callback;
        ProgramEntry entry = null;

        try {

            // The existing timer is looked up first so a disabled one is re-enabled rather than
            // added again.
            entry =
                    source.findProgram(channelRef, eventId, begin, end);

            // A null enabled does not count as disabled, so such an entry falls through to the add
            // branches.
            if (entry != null && Boolean.FALSE.equals(entry.enabled)) {
                // Use timertogglestatus when ProgramEntry exists but is disabled
                Program program = entry.program;
                // The toggle uses the stored entry's channel and times, which may differ from the
                // requested ones.
                String syncChannelRef = entry.channelId;
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                long programBegin = timeUnit.toSeconds(program.startTime);
                long programEnd = timeUnit.toSeconds(program.startTime + program.duration);
                String query = "timertogglestatus?sRef=" + syncChannelRef +
                        "&begin=" + programBegin + "&end=" + programEnd;

                String response = source.fetchText(url, query);
                SimpleResult simpleResult =
                        new Persister(format).read(SimpleResult.class, response);
                boolean success = false;
                if (simpleResult != null)
                    success = "True".equals(simpleResult.getE2state());
                // A failed toggle reports null even though the disabled timer still exists.
                entry =
                        success ? source.findProgram(channelRef, eventId, begin, end) : null;
            } else if (eventId != null) {
                // Add the timer by event id and re-resolve it
                String query = "timeraddbyeventid?sRef=" + channelRef +
                        "&eventid=" + eventId;
                // An enabled existing entry is added again here. If the add fails, entry keeps the
                // one already found.
                String response = source.fetchText(url, query);
                SimpleResult simpleResult =
                        new Persister(format).read(SimpleResult.class, response);
                boolean success = false;
                if (simpleResult != null)
                    success = "True".equals(simpleResult.getE2state());
                if (success)
                    entry = source.findProgram(channelRef,
                            eventId,
                            begin,
                            end);
            } else {
                // begin and end must be non-null here. Truncation turns 1_700_000_000_500 ms into
                // 1_700_000_000 s.
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                long beginSeconds = timeUnit.toSeconds(begin);
                long endSeconds = timeUnit.toSeconds(end);

                // Add timer using epoch seconds and then resolve the created ProgramEntry
                String query = "timeradd?sRef=" + channelRef +
                        "&begin=" + beginSeconds + "&end=" + endSeconds +
                        "&name=" + URLEncoder.encode(String.valueOf(name), "UTF-8");
                String response = source.fetchText(url, query);
                SimpleResult simpleResult =
                        new Persister(format).read(SimpleResult.class, response);
                boolean success = false;
                if (simpleResult != null)
                    success = "True".equals(simpleResult.getE2state());
                if (success)
                    entry = source.findProgram(channelRef, eventId, begin, end);
            }

        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when adding timer inner details", e);
        }

        // callback gets the found or created entry. After an exception it gets whatever entry held
        // at that point, possibly the one found first.
        if (callback != null)
            callback.onResult(entry);
    }
}
