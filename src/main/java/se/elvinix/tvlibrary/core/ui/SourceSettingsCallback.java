/*
 * Middle callback of DVR setup validation. On order 0 with non-null data, it stores the request's
 * url, method and body in the source settings and starts loadCategories with SourceConfigCallback;
 * anything else becomes a validation error.
 */
package se.elvinix.tvlibrary.core.ui;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.iptv.model.RequestParams;

public final class SourceSettingsCallback implements EventListener<RequestParams> {
    public final SetupActivity.DvrSettingsFragment activity;
    public final SetupCancellationCheck cancellationCheck;
    public final EpgSource manager;
    public final SourceConfigCallback callback;

    public SourceSettingsCallback(SetupActivity.DvrSettingsFragment activity, SetupCancellationCheck cancellationCheck, EpgSource manager, SourceConfigCallback callback) {
        this.activity = activity;
        this.cancellationCheck = cancellationCheck;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onEvent(int order, Object data) {
        RequestParams result = (RequestParams) data;
        if (cancellationCheck.isAvailable()) {
            Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
            return;
        }

        if (order == 0 && result != null) {
            activity.sourceSettings.login = result.url;
            activity.sourceSettings.secret = result.method;
            activity.sourceSettings.apiKey = result.body;

            // When loadCategories returns false, the next callback runs at once with null, which
            // it reports as error 11.
            if (!manager.loadCategories(callback)) {
                callback.onResult(null);
            }
        } else {
            // Order 0 with null data gives code 11; any other order is passed on as the code, so
            // order 3 shows error 3.
            SetupActivity.DvrSettingsFragment.showValidationError(activity, order == 0 ? 11 : order);
        }
    }
}
