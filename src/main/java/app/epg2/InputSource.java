package app.epg2;

import java.util.ArrayList;

import se.quanotec.sparkle.R;

/**
 * Template of a source type for the setup wizard: its name, which connection rows and which option
 * rows the wizard shows, and the defaults a new source starts with.
 */
public class InputSource {
    public String name;
    public String description;
    public String key;

    // Types are offered in the type step only when enabled
    public boolean enabled;

    // Connection step rows
    public boolean hasDevice;
    public boolean hasHost;
    public boolean hasPort;
    public boolean hasPlaylist;
    public boolean hasInsecure;
    public boolean hasAuth;
    public boolean hasUsername;
    public boolean hasPassword;
    public boolean hasUserAgent;
    public boolean hasStreamAuth;
    public boolean hasXtreamOutput;

    // Options step rows
    public boolean showChannelNameFilter;
    public boolean showChannelTag;
    public boolean showChannelNumber;
    public boolean showEpgLogotype;
    public boolean showMovieCategories;
    public boolean showDvr;
    public boolean showDvrStart;
    public boolean showTimeshift;
    public boolean showCategories;
    public boolean showCatchupOffset;
    public boolean showEpgSources;
    public boolean showWakeOnLan;

    public String scheme;
    public String defaultHost;
    public Integer defaultPort;
    public boolean defaultSecure;
    public String defaultPassword;
    // The password row is usable without the authentication toggle
    public boolean passwordOptional;
    // The Xtream output row is usable
    public boolean tokenOptional;

    // Title and description of the host row and of the password row
    public int titleRes = R.string.setup_input_host;
    public int descriptionRes = R.string.setup_input_host_description;
    public int pinTitleRes = R.string.setup_input_password;
    public int pinDescriptionRes = R.string.setup_input_password_description;

    public final ArrayList<InputParam> parameters = new ArrayList<>();

    public InputSource(String name, String description, String key, boolean enabled,
                       boolean hasDevice, boolean hasHost, boolean hasPort, boolean hasPlaylist,
                       boolean hasInsecure, boolean hasAuth, boolean hasUsername, boolean hasPassword,
                       boolean hasUserAgent, boolean hasStreamAuth, boolean hasXtreamOutput,
                       boolean showChannelNameFilter, boolean showChannelTag, boolean showChannelNumber,
                       boolean showEpgLogotype, boolean showMovieCategories, boolean showDvr,
                       boolean showDvrStart, boolean showTimeshift, boolean showCategories,
                       boolean showCatchupOffset, boolean showEpgSources, boolean showWakeOnLan,
                       String scheme, String defaultHost, Integer defaultPort, boolean defaultSecure,
                       String defaultPassword, boolean passwordOptional, boolean tokenOptional) {
        this.name = name;
        this.description = description;
        this.key = key;
        this.enabled = enabled;
        this.hasDevice = hasDevice;
        this.hasHost = hasHost;
        this.hasPort = hasPort;
        this.hasPlaylist = hasPlaylist;
        this.hasInsecure = hasInsecure;
        this.hasAuth = hasAuth;
        this.hasUsername = hasUsername;
        this.hasPassword = hasPassword;
        this.hasUserAgent = hasUserAgent;
        this.hasStreamAuth = hasStreamAuth;
        this.hasXtreamOutput = hasXtreamOutput;
        this.showChannelNameFilter = showChannelNameFilter;
        this.showChannelTag = showChannelTag;
        this.showChannelNumber = showChannelNumber;
        this.showEpgLogotype = showEpgLogotype;
        this.showMovieCategories = showMovieCategories;
        this.showDvr = showDvr;
        this.showDvrStart = showDvrStart;
        this.showTimeshift = showTimeshift;
        this.showCategories = showCategories;
        this.showCatchupOffset = showCatchupOffset;
        this.showEpgSources = showEpgSources;
        this.showWakeOnLan = showWakeOnLan;
        this.scheme = scheme;
        this.defaultHost = defaultHost;
        this.defaultPort = defaultPort;
        this.defaultSecure = defaultSecure;
        this.defaultPassword = defaultPassword;
        this.passwordOptional = passwordOptional;
        this.tokenOptional = tokenOptional;
    }

    /**
     * Extra setting of a source type, stored in the source options under key. Type 0 is shown as a
     * text row in the connection step; other types are kept out of the wizard.
     */
    public static class InputParam {
        public final long id;
        public final int type;
        public final String key;
        public final int titleRes;
        public final int descriptionRes;
        public final Object defaultValue;

        public InputParam(long id, int type, String key, int titleRes, int descriptionRes, Object defaultValue) {
            this.id = id;
            this.type = type;
            this.key = key;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.defaultValue = defaultValue;
        }
    }
}
