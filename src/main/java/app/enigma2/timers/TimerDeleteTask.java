package app.enigma2.timers;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.Program;
import app.iptv.model.RecordingEntry;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The timer delete, type 0 of the merged app.enigma2.timers.DeleteTimerTask (whose other type is
 * library code):
 *  - target   : Enigma2Source used to query recordings and send the delete request
 *  - argument : String id of the recording/timer to delete
 *  - extra    : ResultCallback<Boolean> notified with the outcome
 * Finds the matching RecordingEntry and sends a timerdelete request; the reply is handled by
 * TimerDeleteStatusListener. If no recording matches or an error occurs, false is reported.
 */
public final class TimerDeleteTask implements Runnable {


    private final int type;
    private final Object target;
    private final Object argument;
    private final Object extra;

    /**
     * Argument order is target, argument, extra, with type last.
     */
    public TimerDeleteTask(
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
                        // A recording with a null program throws here, and a null id throws on the
                        // next line. Either ends the whole scan and reports false.
                        Long begin = program.startTime;
                        if (recordingId.equals(timerId)) {
                            String channelRef = recording.channelId;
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
                            TimerDeleteStatusListener statusListener =
                                    new TimerDeleteStatusListener(source, callback);
                            // Only the first matching recording is deleted. The return stops the
                            // fallback false from also being reported; TimerDeleteStatusListener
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

        }
    }
}
