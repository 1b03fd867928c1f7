/*
 * Pairs a UserInfo with a ServerInfo; neither is assigned here, so either getter may return null.
 */
package app.xtream.model;

public class AccountInfo {

    private UserInfo user_info;
    private ServerInfo server_info;

    public final ServerInfo getServerInfo() {
        return server_info;
    }

    public final UserInfo getUserInfo() {
        return user_info;
    }

}
