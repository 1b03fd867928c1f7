/*
 * Holds an account payload under js; of its stored fields, only the phone and the end date have
 * getters.
 */
package api.response;

public class AccountResponse {
    private AccountInfo js;

    public final AccountInfo getPayload() { return js; }

    public static class AccountInfo {
        private String mac;
        private String phone;
        private String fname;
        private String tariff_plan;
        private String end_date;

        public final String getPhone() { return phone; }
        public final String getEndDate() { return end_date; }
    }
}
