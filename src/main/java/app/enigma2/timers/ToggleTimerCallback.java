package app.enigma2.timers;

import android.util.Log;

import app.epg2.ResultCallback;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * Result callback that removes a timer once the current timers are loaded.
 *
 * - source  : Enigma2Source used to send the requests
 * - timerId : String id of the timer to remove
 * - callback: ResultCallback<Boolean> notified with the outcome (may be null)
 *
 * A timer without an eventId is deleted with "timerdelete"; otherwise its status is
 * toggled with "timertogglestatus".
 */
public final class ToggleTimerCallback implements ResultCallback<List<ProgramEntry>> {

	private final Enigma2Source source;
	private final String timerId;
	private final ResultCallback<Boolean> callback;

	public ToggleTimerCallback(Enigma2Source source,
							   String timerId,
							   ResultCallback<Boolean> callback) {
		this.source = source;
		this.timerId = timerId;
		this.callback = callback;
	}

	/**
	 * callback gets true only when a reply parses with e2state "True". No matching id or any
	 * exception gives false.
	 */
	@Override
	public void onResult(List<ProgramEntry> timers) {
		final Format format = source.format;
		final String url = source.baseUrl;
		SimpleResult simpleResult = null;
		try {
			for (ProgramEntry entry : timers) {
				String id = entry.id;
				String channelRef = entry.channelId;
				Program program = entry.program;
				// Only the first entry with a matching id is handled. A null id on an earlier
				// entry throws, ends the scan, and false is reported.
				if (id.equals(timerId)) {

					// Timer without eventId: delete it
					if (entry.scheduleId == null) {
						TimeUnit timeUnit = TimeUnit.MILLISECONDS;
						// begin 1_700_000_000_000 ms with duration 3_600_000 ms gives start
						// 1_700_000_000 and end 1_700_003_600 seconds.
						long start = timeUnit.toSeconds(program.startTime);
						long end = timeUnit.toSeconds(program.startTime + program.duration);
						String query = "timerdelete?sRef=" + channelRef +
								"&begin=" + start + "&end=" + end;
						// Unlike the toggle branch, a null response is handed to the parser. Any
						// failure there is logged and ends as false.
						String response = source.fetchText(url, query);
						try {
							simpleResult =
									new Persister(format).read(SimpleResult.class, response);
						} catch (Exception e) {
							Log.e("di.o", "Unhandled exception when deleting timer", e);
						}
						break;
					}

					// Otherwise toggle the timer status
					try {
						TimeUnit timeUnit = TimeUnit.MILLISECONDS;
						long start = timeUnit.toSeconds(program.startTime);
						long end = timeUnit.toSeconds(program.startTime + program.duration);
						String query = "timertogglestatus?sRef=" + channelRef +
								"&begin=" + start + "&end=" + end;
						String response = source.fetchText(url, query);
						if (response != null)
							simpleResult =
									new Persister(format).read(SimpleResult.class, response);
					} catch (Exception e) {
						Log.e("di.o", "Unhandled exception when toggling timer status", e);
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.e("di.o", "Unhandled exception when deleting timer.", e);
		}

		// Propagate the final boolean result back to whoever requested the operation
		if (callback != null)
			callback.onResult(simpleResult != null && simpleResult.getE2state().equals("True"));
	}
}
