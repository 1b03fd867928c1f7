package config;

import android.content.Context;

/**
 * App-wide configuration switches, one instance per process. MainActivity turns {@link #enabled}
 * off when it starts.
 */
public final class ConfigManager {
    public static ConfigManager instance;

    public final Context context;
    public boolean enabled = true;

    private ConfigManager(Context context) {
        this.context = context;
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
