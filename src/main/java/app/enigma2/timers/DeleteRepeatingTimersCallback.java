package app.enigma2.timers;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * Status listener for the reply to an autotimer remove request.
 *
 * Deletes every timer that belongs to the repeating timer id and reports whether
 * the remove request itself succeeded.
 *
 * - source        : Enigma2Source used to parse the reply and send delete requests
 * - timers        : current list of ProgramEntry items
 * - repeatTimerId : id of the repeating timer
 * - callback      : ResultCallback<Boolean> that receives the success flag
 */
public final class DeleteRepeatingTimersCallback implements EpgSource.StatusListener {

    private final Enigma2Source source;
    private final List<ProgramEntry> timers;
    private final String repeatTimerId;
    private final ResultCallback<Boolean> callback;

    public DeleteRepeatingTimersCallback(
            Enigma2Source source,
            List<ProgramEntry> timers,
            String repeatTimerId,
            ResultCallback<Boolean> callback) {
        this.source = source;
        this.timers = timers;
        this.repeatTimerId = repeatTimerId;
        this.callback = callback;
    }

    /**
     * The reply is parsed before any timer is deleted. Both steps share one try, so a parse
     * failure skips every deletion.
     */
    @Override
    public void onStatus(int status, String response) {
        SimpleResult simpleResult = null;
        try {
            // Interpret response as SimpleResult to determine success
            simpleResult =
                    new Persister(source.format).read(SimpleResult.class, response);

            // Send a delete request for every timer that belongs to the repeating series
            for (ProgramEntry timer : timers) {
                String eventId = timer.scheduleId;
                // Timers are matched by their eventId against the autotimer id, not by their own
                // id. A null eventId never matches.
                if (repeatTimerId.equals(eventId)) {
                    // Each delete has its own try, so one failed timer does not stop the rest.
                    try {

                        String channelRef = timer.channelId;
                        Program program = timer.program;
                        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                        long start = timeUnit.toSeconds(program.startTime);
                        long end = timeUnit.toSeconds(program.startTime + program.duration);

                        String url = source.baseUrl;
                        String query = "timerdelete?sRef=" + channelRef +
                                "&begin=" + start + "&end=" + end;

                        // Deletes run one after another on this thread and their replies are
                        // ignored. The reported result reflects only the autotimer remove reply.
                        source.fetchText(url, query);

                    } catch (Exception e) {
                        Log.e("di.o", "Unhandled exception when deleting timers related to repeating timer", e);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("di.o", "Unhandled exception when handling delete repeating timer reply", e);
        }

        Boolean result = (simpleResult != null && simpleResult.getE2state()
                .equals("True"));

        // callback is called unconditionally, so it must be non-null.
        callback.onResult(result);
    }
}
