package app.landavo;

import android.content.Context;

import java.util.Map;

import app.settings2.Availability;

/**
 * The LandaVo server edition (default port 9270): the same commands as LandaVoBackend.
 */
public final class LandaVoServerBackend extends LandaVoBackend {

    public LandaVoServerBackend(Context context, Availability availability, int id, Boolean sync, String name, String url, int port, Boolean ssl, Boolean persistentAuthentication, Boolean authentication, String username, String password, String agent, Map<String, Object> headers, String macAddress, boolean saveFiles) {
        super(context, availability, id, sync, name, url, port, ssl, persistentAuthentication, authentication, username, password, agent, headers, macAddress, saveFiles);
    }

    @Override
    public final String getProviderName() {
        return "LandaVo server";
    }
}
