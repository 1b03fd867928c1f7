/*
 * Getters turn string fields into numbers or flags on each call, returning null when a value is
 * missing or not numeric.
 */
package app.xtream.model;

public class UserInfo {

    // not used variables:
    private String[] allowed_output_formats;
    private String created_at;
    private String message;
    private String password;
    private String username;

    private Integer auth;

    // parsed variables (lazy evaluation):
    private String active_cons;
    private String exp_date;
    private String is_trial;
    private String status;
    private String max_connections;

    /**
     * Integer.parseInt throws NumberFormatException for both null and non-numeric text, so either
     * case returns null, while "3" gives 3.
     */
    public final Integer getActiveConnections() {
        try {
            return Integer.parseInt(active_cons);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    /**
     * exp_date holds seconds, and multiplying by 1000 gives milliseconds, so "1500" gives 1500000.
     * Null or non-numeric text gives null.
     */
    public final Long getExpirationDate() {
        try {
            return Long.parseLong(exp_date) * 1000L;
        } catch (NumberFormatException e) {
            return null;
        }
    }
    /**
     * Only the exact text "1" is true; "0", "true" or any other non-null text is false, and null
     * stays null.
     */
    public final Boolean getIsTrial() {
        return (is_trial != null) ? "1".equals(is_trial) : null;
    }
    public final Integer getMaxConnections() {
        try {
            return Integer.parseInt(max_connections);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    public final String getStatus() {
        return status;
    }

}
