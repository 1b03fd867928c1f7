package details;

import android.text.TextUtils;
import android.util.Pair;

import java.util.LinkedHashMap;

import api.response.AccountResponse;
import api.response.SettingsResponse;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;
import app.movielink.StalkerProvider;

import callback.ResultCallback;

/**
 * Turns the portal's profile (version, timezone, locale) and account info (phone, end date) into
 * server details: RequestParams with the version as url, the timezone as method, the locale as
 * body and the account rows as headers. A failed load passes its status; a profile the portal
 * refuses (no payload, or a message) passes 16.
 */
public final class ServerDetailsCallback implements ResultCallback<Pair<SettingsResponse, AccountResponse>> {
    public final StalkerProvider provider;
    public final EventListener<RequestParams> listener;

    public ServerDetailsCallback(StalkerProvider provider, EventListener<RequestParams> listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public final void onResult(int status, Pair<SettingsResponse, AccountResponse> result) {
        if (status != 0) {
            listener.onEvent(status, null);
            return;
        }
        SettingsResponse.Settings2 settings = result != null && result.first != null ? result.first.getPayload() : null;
        if (settings == null || !TextUtils.isEmpty(settings.getMsg())) {
            listener.onEvent(16, null);
            return;
        }
        LinkedHashMap<String, String> rows = new LinkedHashMap<>();
        AccountResponse.AccountInfo account = result.second != null ? result.second.getPayload() : null;
        if (account != null) {
            if (!TextUtils.isEmpty(account.getPhone()))
                rows.put("Phone", account.getPhone());
            if (!TextUtils.isEmpty(account.getEndDate()))
                rows.put("Expiration date", account.getEndDate());
        }
        listener.onEvent(0, new RequestParams(settings.getVersion(), settings.getDefaultTimezone(), settings.getDefaultLocale(), rows));
    }
}
