package app.enigma2.timers;

import android.content.Intent;

import app.epg.ProgramGuideFragment;
import app.epg2.EpgSource;
import app.iptv.model.RecordingEntry;
import app.ui.PinDialogFragment;
import app.ui.SetupObserver;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;
import se.quanotec.sparkle.epg.CategoryEditActivity;

/**
 * Callback with two uses:
 * - EpgSource.StatusListener:
 *   - owner : Enigma2Source used to parse the reply and look up the recording
 *   - value : SetupObserver notified with the resulting RecordingEntry or null
 * - PinDialogFragment.PinResultListener:
 *   - owner : ProgramGuideFragment that launches the edit UI
 *   - value : Long category id passed to CategoryEditActivity
 */
public final class TimerEditCallback implements EpgSource.StatusListener, PinDialogFragment.PinResultListener {

	private final Object owner;
	private final Object value;

	public TimerEditCallback(Object owner, Object value) {
		this.owner = owner;
		this.value = value;
	}

	/**
	 * The observer is called exactly once. It gets null for a null response, a state other than
	 * "True", a missing id, or any exception.
	 */
	@Override
	public void onStatus(final int status, final String response) {
		final Enigma2Source source = (Enigma2Source) owner;
		final SetupObserver observer = (SetupObserver) value;
		RecordingEntry result = null;
		try {
			if (response != null) {
				while (true) {
					// Parse simple result and, on success, try to find a matching recording by id
					SimpleResult simpleResult =
							new Persister(source.format).read(SimpleResult.class, response);
					// Success requires an exact, case-sensitive "True" e2state and a non-null
					// e2id.
					if (simpleResult != null &&
							"True".equals(simpleResult.getE2state()) &&
							simpleResult.getE2id() != null) {
						String id = simpleResult.getE2id();
						result = source.findRecordingById(id);
					}
					// Request autotimer parsing on the receiver
					String url = String.format("%s:%d/", source.normalizedUrl, source.flags);
					String recordings =
							source.fetchText(url, "autotimer/parse");
					break;
				}
			}
		} catch (Exception e) {
			// Parsing and refresh are best-effort; all failures are ignored
		}
		observer.onResult(result);
	}

	@Override
	public void onPinAccepted() {
		// Start CategoryEditActivity for the selected category once PIN has been accepted
		// Unboxing throws when value is null, so the PIN listener must be built with a non-null
		// Long.
		final long channelId = (Long) value;
		final ProgramGuideFragment outer = (ProgramGuideFragment) owner;
		// The "sync_internal" key is the same one SeriesCategoryCallback uses for syncInterval.
		outer.startActivity(
				new Intent(outer.requireContext(), CategoryEditActivity.class)
						.putExtra("sync_internal", outer.syncInterval)
						.putExtra("CATEGORY_ID",
								channelId));
	}
}
