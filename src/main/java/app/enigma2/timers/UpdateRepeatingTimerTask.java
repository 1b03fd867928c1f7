package app.enigma2.timers;

import android.util.Log;

import app.iptv.model.Program;
import app.iptv.model.RecordingEntry;
import app.ui.SetupObserver;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * Runnable used to update a repeating timer.
 *
 * Behavior:
 * 1) Resolves the RecordingEntry from the given id; if none is found, null is reported.
 * 2) Sends a "timerchange" request with the new begin/end and repeat value together with
 *    the old timer values.
 * 3) Parses the SimpleResult reply; on success the RecordingEntry is resolved again and
 *    reported, otherwise null is reported.
 *
 * Errors are logged; the observer then receives the last resolved RecordingEntry.
 */
public final class UpdateRepeatingTimerTask implements Runnable {

	private final Enigma2Source source;
	private final String recordingId;
	private final Long begin;
	private final Long end;
	private final Integer repeated;
	private final SetupObserver observer;


	public UpdateRepeatingTimerTask(
			Enigma2Source source,
			String recordingId,
			Long begin,
			Long end,
			Integer repeated,
			SetupObserver observer) {
		this.source = source;
		this.recordingId = recordingId;
		this.begin = begin;
		this.end = end;
		this.repeated = repeated;
		this.observer = observer;
	}

	/**
	 * The observer is called exactly once. It gets null for an unknown id or a rejected change. If
	 * an exception occurs after the first lookup, it gets the entry as it was before the change.
	 */
	@Override
	public void run() {
		final Enigma2Source source = this.source;
		final String recordingId = this.recordingId;
		final Long begin = this.begin;
		final Long end = this.end;
		RecordingEntry timerRecording = null;
		try {

			// Resolve existing RecordingEntry by ID; nothing is sent if not found
			timerRecording = source.findRecordingById(recordingId);
			if (timerRecording != null) {

				// Decompose channel and program details using seconds-based API
				String channelRef = timerRecording.channelId;
				Program program = timerRecording.program;
				String name = program.title;
				Long beginOld = program.startTime;
				// The old end is begin plus duration. For example, begin 1_700_000_000_000 ms and
				// duration 3_600_000 ms give 1_700_003_600_000 ms.
				Long endOld = beginOld + program.duration;

				// The receiver gets epoch seconds. toSeconds truncates, so 1_700_000_000_999 ms
				// becomes 1_700_000_000. begin and end must be non-null, or unboxing throws into
				// the catch.
				TimeUnit timeUnit = TimeUnit.MILLISECONDS;
				long beginNew = timeUnit.toSeconds(begin);
				long endNew = timeUnit.toSeconds(end);
				long beginSecondsOld = timeUnit.toSeconds(beginOld);
				long endSecondsOld = timeUnit.toSeconds(endOld);

				// Default repeat pattern when not provided
				int repeat = (repeated != null ? repeated : 0x7F);

				// Send new and old timer information via timerchange query
				String url = source.baseUrl;
				// repeat is 0x7F only when no value was given; an explicit 0 is sent unchanged.
				// channelOld always equals sRef, so the channel is never changed.
				String query =
						"timerchange?sRef=" + channelRef + "&begin=" + beginNew + "&end=" + endNew +
								"&name=" + URLEncoder.encode(name, "UTF-8") + "&repeated=" + repeat +
								"&channelOld=" + channelRef +
								"&beginOld=" + beginSecondsOld + "&endOld=" + endSecondsOld;
				String response = source.fetchText(url, query);
				SimpleResult simpleResult =
						new Persister(source.format).read(SimpleResult.class, response);

				// On success, re-resolve RecordingEntry by id; otherwise report null
				timerRecording = simpleResult != null && "True".equals(simpleResult.getE2state())
						? source.findRecordingById(recordingId) : null;
			}

		} catch (Exception e) {
			// Log unexpected errors; caller observes the last resolved entry
			Log.e("di.o", "Unhandled exception when updating repeating timer", e);
		}

		observer.onResult(timerRecording);
	}
}
