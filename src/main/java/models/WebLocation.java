package models;

/**
 * A web (HTTP/WebDAV) location the user added, with its credentials. Stored as JSON by
 * SettingsStore.
 */
public final class WebLocation {
    private final String url;
    private final boolean authenticated;
    private final String username;
    private final String password;

    public WebLocation(String url, boolean authenticated, String username, String password) {
        this.url = url;
        this.authenticated = authenticated;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
