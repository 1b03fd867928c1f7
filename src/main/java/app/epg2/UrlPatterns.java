package app.epg2;

import java.util.regex.Pattern;

/**
 * URL patterns shared by the sources.
 */
public final class UrlPatterns {
    /**
     * Extra slashes after an http(s) scheme, as in "http:///host"
     */
    public static final Pattern SLASH_PATTERN = Pattern.compile("(?<=^(?i:https?):)/{2,}");

    private UrlPatterns() {
    }
}
