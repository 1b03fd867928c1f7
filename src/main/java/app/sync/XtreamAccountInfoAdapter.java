package app.sync;


import app.epg2.EventListener;
import app.xtream.model.AccountInfo;
import app.iptv.model.RequestParams;
import app.registry.XtreamProvider;
import app.settings2.DeviceUtils;



/**
 * The Xtream account-info forwarder, kind 4 of the merged app.sync.CallbackAdapter (whose other kinds
 * are a sync-progress task and observers that nothing creates any more): forwards the Xtream account
 * info to the listener as request params.
 */
public final class XtreamAccountInfoAdapter implements EventListener {
    public final int kind;
    public final Object delegate;

    public XtreamAccountInfoAdapter(XtreamProvider xtreamProvider, EventListener eventListener) {
        this.kind = 4;
        this.delegate = eventListener;
    }

    @Override // app.epg2.EventListener
    public void onEvent(int i, Object obj) {
        // A null account or missing server info forwards null params to the listener.
        EventListener eventListener = (EventListener) this.delegate;
        AccountInfo accountInfo = (AccountInfo) obj;
        RequestParams requestParams = null;
        if (accountInfo != null && accountInfo.getServerInfo() != null) {
            String timezone = accountInfo.getServerInfo().getTimezone();
            app.registry.StringMap stringMap = new app.registry.StringMap();
            // Each user field is added only when present, so the map holds only known values.
            if (accountInfo.getUserInfo() != null) {
                if (accountInfo.getUserInfo().getStatus() != null) {
                    stringMap.put("Status", accountInfo.getUserInfo().getStatus());
                }
                if (accountInfo.getUserInfo().getExpirationDate() != null) {
                    stringMap.put("Expiration date", DeviceUtils.formatDateLong(accountInfo.getUserInfo().getExpirationDate()));
                }
                if (accountInfo.getUserInfo().getIsTrial() != null) {
                    // Written as "True" or "False".
                    stringMap.put("Is trial", accountInfo.getUserInfo().getIsTrial().booleanValue() ? "True" : "False");
                }
                if (accountInfo.getUserInfo().getActiveConnections() != null) {
                    stringMap.put("Active connections", accountInfo.getUserInfo().getActiveConnections().toString());
                }
                if (accountInfo.getUserInfo().getMaxConnections() != null) {
                    stringMap.put("Max connections", accountInfo.getUserInfo().getMaxConnections().toString());
                }
            }
            requestParams = new RequestParams(null, timezone, null, stringMap);
        }
        eventListener.onEvent(i, requestParams);
    }
}
