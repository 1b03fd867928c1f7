package models;

/**
 * An SMB server the user added, with its credentials. Stored as JSON by SettingsStore.
 */
public final class NetworkLocation {
    private final String host;
    private final boolean anonymous;
    private final String username;
    private final String password;
    private final String domain;

    public NetworkLocation(String host, boolean anonymous, String username, String password, String domain) {
        this.host = host;
        this.anonymous = anonymous;
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public String getHost() {
        return host;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
