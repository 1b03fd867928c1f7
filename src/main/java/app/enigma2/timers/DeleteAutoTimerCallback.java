package app.enigma2.timers;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.ProgramEntry;

import java.util.List;

/**
 * Result callback used to delete an autotimer once the current timers are loaded.
 *
 *  - source  : Enigma2Source used to send the request
 *  - timerId : String id of the autotimer being deleted
 *  - callback: ResultCallback<Boolean> notified with the final outcome
 *
 * onResult(...) sends an "autotimer/remove" request; the reply is handled by
 * DeleteRepeatingTimersCallback, which also deletes the timers created by the autotimer.
 */
public final class DeleteAutoTimerCallback implements ResultCallback<List<ProgramEntry>> {

    private final Enigma2Source source;
    private final String timerId;
    private final ResultCallback<Boolean> callback;

    public DeleteAutoTimerCallback(Enigma2Source source,
                                   String timerId,
                                   ResultCallback<Boolean> callback) {
        this.source = source;
        this.timerId = timerId;
        this.callback = callback;
    }

    /**
     * timers is not inspected here. It is handed on so the follow-up listener can delete timers
     * whose eventId equals timerId. If anything here throws, callback is never called.
     */
    @Override
    public void onResult(List<ProgramEntry> timers) {
        try {
            // Build autotimer remove URL and point it to the Enigma2 source
            final String url = String.format("%s:%d/", source.normalizedUrl, source.flags);
            final String query = "autotimer/remove?id=" + timerId;

            // Fetch text asynchronously and continue with follow-up processing
            final DeleteRepeatingTimersCallback statusListener =
                    new DeleteRepeatingTimersCallback(source, timers, timerId, callback);
            source.fetchAsync(url, query, statusListener);
        } catch (Exception e) {
            // Log unexpected exceptions when preparing or sending the delete request
            Log.e("di.o", "Unhandled exception when deleting autotimer.", e);
        }
    }
}
