package app.text;

/**
 * String helpers for the card presenters.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Joins the three parts in order, as StringBuilder.append would ("null" for a null part). */
    public static String concat(String first, String second, String third) {
        return new StringBuilder(String.valueOf(first)).append(second).append(third).toString();
    }
}
