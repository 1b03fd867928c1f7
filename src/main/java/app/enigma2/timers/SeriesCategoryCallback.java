package app.enigma2.timers;

import android.content.Intent;
import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.ui.PinDialogFragment;

import org.simpleframework.xml.core.Persister;

import se.elvinix.tvlibrary.core.sources.enigma2.responses.SimpleResult;
import se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesManageActivity;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment.ManageCategoriesListener;

/**
 * Callback with two uses:
 * - EpgSource.StatusListener:
 *   - owner : Enigma2Source used to parse the reply of a timer delete request
 *   - value : ResultCallback<Boolean> that receives the success flag (may be null)
 * - PinDialogFragment.PinResultListener:
 *   - owner : ManageCategoriesListener whose outer SeriesFragment starts
 *             the categories management activity
 *   - value : Long category id passed to the activity (may be null)
 */
public final class SeriesCategoryCallback implements EpgSource.StatusListener, PinDialogFragment.PinResultListener {


	private final Object owner;
	private final Object value;


	public SeriesCategoryCallback(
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

	/**
	 * Extras are added only when non-null, so the activity must treat a missing source, filter or
	 * category as absent.
	 */
	@Override
	public void onPinAccepted() {
		// Start SeriesCategoriesManageActivity with current source/category context
		final ManageCategoriesListener editListener =
				(ManageCategoriesListener) owner;
		// A null value leaves out "category_id"; unlike TimerEditCallback, nothing is unboxed
		// here.
		final Long channelId = (Long) value;
		final SeriesFragment outer = editListener.outer;
		Intent intent = new Intent(outer.requireContext(), SeriesCategoriesManageActivity.class);
		intent.putExtra("sync_internal", outer.syncInterval);
		Integer sourceId = outer.sourceId;
		if (sourceId != null)
			intent.putExtra("source_id", sourceId);
		Long filterCategoryId = outer.filterCategoryId;
		if (filterCategoryId != null)
			intent.putExtra("filter_category_id", filterCategoryId);
		if (channelId != null)
			intent.putExtra("category_id", channelId);
		outer.startActivity(intent);
	}
}
