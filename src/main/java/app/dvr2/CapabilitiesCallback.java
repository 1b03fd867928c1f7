/*
 * Turns the body of a capabilities reply into a BackendCapabilities result for a ResultCallback.
 * The body is parsed as a JSON array of strings, and only its length matters: any non-empty array
 * gives one fixed capability set, while a null body, an empty array or a parse failure gives null.
 * The status code is ignored.
 */
package app.dvr2;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.BackendCapabilities;

public final class CapabilitiesCallback implements EpgSource.StatusListener {
	
	private final ResultCallback<BackendCapabilities> callback;
	
	public CapabilitiesCallback(ResultCallback<BackendCapabilities> callback) {
		this.callback = callback;
	}

	@Override
	public final void onStatus(int statusCode, String responseBody) {
		BackendCapabilities capabilities = null;
		try {
			if (responseBody != null) {
				String[] capabilityList = new com.google.gson.Gson().fromJson(responseBody, String[].class);
				if (capabilityList.length > 0) {
					capabilities = new BackendCapabilities(true, true, false, false, false, false, 10);
				}
			}
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when parsing capabilities", e);
		}
		// Reached on every path, including after a logged exception, so the callback is called
		// once per response.
		callback.onResult(capabilities);
	}
	
}
