package app.enigma2.timers;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;

/**
 * The timer delete reply listener, the EpgSource.StatusListener use of the merged
 * app.enigma2.timers.SeriesCategoryCallback (whose other use, the series categories PIN callback,
 * nothing creates any more).
 */
public final class TimerDeleteStatusListener implements EpgSource.StatusListener {


	private final Object owner;
	private final Object value;


	public TimerDeleteStatusListener(
			Object owner,
			Object value) {
		this.owner = owner;
		this.value = value;
	}


	/**
	 * When callback is set, it is called exactly once. Any parse failure, including one on a null
	 * response, yields false.
	 */
	@Override
	public void onStatus(int status, String response) {
		final Enigma2Source source = (Enigma2Source) owner;
		final ResultCallback<Boolean> callback =
				(ResultCallback<Boolean>) value;
		SimpleResult simpleResult = null;

		try {
			simpleResult =
					new Persister(source.format).read(SimpleResult.class, response);

		} catch (Exception e) {
			Log.e("di.o", "Unhandled exception when deleting timers", e);
		}

		if (callback != null)
			callback.onResult(simpleResult != null && simpleResult.getE2state().equals("True"));
	}
}
