/*
 * Models a settings payload under js. Its Settings2 type also inherits the BaseResponse fields, so
 * getMsg is available alongside timezone, locale and version.
 */
package api.response;

public class SettingsResponse {
    private Settings2 js;

    public final Settings2 getPayload() { return js; }

    public static class Settings2 extends BaseResponse {
        private String default_timezone;
        private String default_locale;
        private String version;

        public final String getDefaultTimezone() { return default_timezone; }
        public final String getDefaultLocale() { return default_locale; }
        public final String getVersion() { return version; }
    }
}
