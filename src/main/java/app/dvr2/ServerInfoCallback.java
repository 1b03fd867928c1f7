/*
 * Turns a server-info reply into a RequestParams carrying the server's software version and passes
 * it, with the HTTP status code, to an EventListener. A null body, a null parse result or a logged
 * parse failure leaves the params null, and the listener is still called once with the status
 * code.
 */
package app.dvr2;

import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.EventListener;
import app.iptv.model.RequestParams;

import api.tvheadend.ServerInfo;

public final class ServerInfoCallback implements EpgSource.StatusListener {
	
	private final EventListener<RequestParams> listener;
	
	public ServerInfoCallback(EventListener<RequestParams> listener) {
		this.listener = listener;
	}

	@Override
	public final void onStatus(int statusCode, String responseBody) {
		RequestParams requestParams = null;
		try {
			if (responseBody != null) {
				ServerInfo serverInfo = new com.google.gson.Gson().fromJson(responseBody, ServerInfo.class);
				if (serverInfo != null) {
					requestParams = new RequestParams(serverInfo.getSwVersion(), null, null, null);
				}
			}
		} catch (Exception e) {
			Log.e("ti.f", "Unhandled exception when getting server details", e);
		}
		listener.onEvent(statusCode, requestParams);
	}
	
}
