package app.enigma2.timers;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.Program;
import app.iptv.model.RecordingEntry;

import java.util.List;
import java.util.concurrent.TimeUnit;

import request.SubtitleRequest;

/**
 * Runnable whose action is selected by the "type" field.
 *
 *  - type 0:
 *      - target   : Enigma2Source used to query recordings and send the delete request
 *      - argument : String id of the recording/timer to delete
 *      - extra    : ResultCallback<Boolean> notified with the outcome
 *      Finds the matching RecordingEntry and sends a timerdelete request; the reply is
 *      handled by SeriesCategoryCallback. If no recording matches or an error occurs,
 *      false is reported.
 *  - any other value:
 *      - target   : player component whose field "c" receives the call
 *      - argument : SubtitleRequest.Listener providing the first argument
 *      - extra    : id object passed as the second argument
 */
public final class DeleteTimerTask implements Runnable {


    private final int type;
    private final Object target;
    private final Object argument;
    private final Object extra;

    /**
     * Argument order is target, argument, extra, with type last.
     */
    public DeleteTimerTask(
            Object target,
            Object argument,
            Object extra,
            int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                // Resolve matching recording and issue timerdelete request to Enigma2
                final Enigma2Source source = (Enigma2Source) target;
                final String timerId = (String) argument;
                final ResultCallback<Boolean> callback =
                        (ResultCallback<Boolean>) extra;
                // false is reported when the list is empty, no id matches, or an exception occurs.
                Boolean result = false;
                try {
                    List<RecordingEntry> recordings = source.getRecordings();
                    for (RecordingEntry recording : recordings) {

                        // Extract channel and program info needed by the delete timer API.
                        String recordingId = recording.id;
                        Program program = recording.program;
                        // Recordings without an id are skipped, and program data is read only for
                        // the matching recording.
                        if (recordingId != null && recordingId.equals(timerId)) {
                            String channelRef = recording.channelRef;
                            Long begin = program.begin;
                            Long end = begin + program.duration;
                            // Times go from milliseconds to epoch seconds. For example, begin
                            // 1_700_000_000_000 plus duration 1_800_000 gives end 1_700_001_800.
                            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                            long beginSeconds = timeUnit.toSeconds(begin);
                            long endSeconds = timeUnit.toSeconds(end);

                            // Build delete request query compatible with Enigma2 timerdelete API.
                            String url = source.baseUrl;
                            String query = "timerdelete?sRef=" + channelRef +
                                    "&begin=" + beginSeconds + "&end=" + endSeconds;

                            // Fetch result asynchronously and forward outcome to callback
                            SeriesCategoryCallback statusListener =
                                    new SeriesCategoryCallback(source, callback);
                            // Only the first matching recording is deleted. The return stops the
                            // fallback false from also being reported; SeriesCategoryCallback
                            // reports once the reply arrives.
                            source.fetchAsync(url, query, statusListener);
                            return;
                        }
                    }

                } catch (Exception e) {
                    Log.e("di.o", "Unhandled exception when deleting timer.", e);
                }
                callback.onResult(result);
                break;
            }

            default: {
                // Forward the built request and the id object to the player component
                final androidx.media3.exoplayer.g_2 source = (androidx.media3.exoplayer.g_2) target;
                final SubtitleRequest.Listener subtitleListener =
                        (SubtitleRequest.Listener) argument;
                final androidx.media3.exoplayer.source.i_2.b_2 eventListener =
                        (androidx.media3.exoplayer.source.i_2.b_2) extra;
                source.c.P(
                        subtitleListener.getUri(),
                        eventListener);
                break;
            }
        }
    }
}
