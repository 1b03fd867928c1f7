/*
 * Holds an array of language code and name pairs and exposes it as a list.
 */
package api.subtitles;

import java.util.Arrays;
import java.util.List;

public class LanguageList {
    private Language[] data;

    public final List<Language> getData() {
        // Returns null, not an empty list, when data was never set; otherwise a fixed-size view
        // backed by the array.
        return data != null ? Arrays.asList(data) : null;
    }

    public static class Language {
        private String language_code;
        private String language_name;

        public final String getLanguageCode() {
            return language_code;
        }

        public final String getLanguageName() {
            return language_name;
        }
    }
}
