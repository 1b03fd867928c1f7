package epg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.welvaza.Rating;
import icons.Icon;
import stars.StarRating;

/**
 * XMLTV programme. Lists stay null until the parser adds their first element. seasonNumber and
 * episodeNumber are set by parseEpisodeNumbers, the category texts by parseCategories.
 */
public class ProgramData {
    public static final Pattern ONSCREEN_PATTERN = Pattern.compile("S\\s*(\\d+)\\s*E\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    public String start;
    public String stop;
    public String channelId;
    public ArrayList<Title> titles;
    public ArrayList<SubTitle> subTitles;
    public ArrayList<Description> descriptions;
    public ArrayList<EpisodeNum> episodeNums;
    public ArrayList<Category> categories;
    public Icon icon;
    public Rating rating;
    public StarRating starRating;

    public Long seasonNumber;
    public Long episodeNumber;
    public String[] categoryNames;

    /**
     * Pick the value in the language of the locale, else the first one
     */
    public static <T extends TextValue> T pick(List<T> values, Locale locale) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        if (locale != null) {
            for (T value : values) {
                if (value != null && value.lang != null && value.lang.equalsIgnoreCase(locale.getLanguage())) {
                    return value;
                }
            }
        }
        return values.get(0);
    }

    public final String getTitle() {
        Title title = pick(titles, Locale.getDefault());
        return title != null ? title.text : null;
    }

    public final String getDescription() {
        Description description = pick(descriptions, Locale.getDefault());
        return description != null ? description.text : null;
    }

    public final SubTitle getSubTitle(Locale locale) {
        return pick(subTitles, locale);
    }

    /**
     * Return the first star-rating value, such as "7/10"
     */
    public final String getReviewRating() {
        if (starRating == null || starRating.values == null) {
            return null;
        }
        for (TextValue value : starRating.values) {
            if (value != null && value.text != null) {
                return value.text.trim();
            }
        }
        return null;
    }

    /**
     * Read season and episode from the xmltv_ns ("0.4.0/1", zero based) or onscreen ("S01E05")
     * episode numbers; the first that gives a value wins
     */
    public final void parseEpisodeNumbers() {
        seasonNumber = null;
        episodeNumber = null;
        if (episodeNums == null) {
            return;
        }
        for (EpisodeNum episodeNum : episodeNums) {
            if (episodeNum == null || episodeNum.text == null) {
                continue;
            }
            String text = episodeNum.text.trim();
            if ("xmltv_ns".equalsIgnoreCase(episodeNum.system)) {
                String[] parts = text.split("\\.", -1);
                Long season = parts.length > 0 ? parseNsPart(parts[0]) : null;
                Long episode = parts.length > 1 ? parseNsPart(parts[1]) : null;
                if (seasonNumber == null && season != null) {
                    seasonNumber = season + 1;
                }
                if (episodeNumber == null && episode != null) {
                    episodeNumber = episode + 1;
                }
            } else {
                Matcher matcher = ONSCREEN_PATTERN.matcher(text);
                if (matcher.find()) {
                    if (seasonNumber == null) {
                        seasonNumber = Long.valueOf(matcher.group(1));
                    }
                    if (episodeNumber == null) {
                        episodeNumber = Long.valueOf(matcher.group(2));
                    }
                }
            }
        }
    }

    /**
     * A part is a number, optionally followed by "/total"
     */
    public static Long parseNsPart(String part) {
        int slash = part.indexOf('/');
        String number = (slash >= 0 ? part.substring(0, slash) : part).trim();
        try {
            return number.isEmpty() ? null : Long.valueOf(number);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Collect the non-empty category texts
     */
    public final void parseCategories() {
        ArrayList<String> names = new ArrayList<>();
        if (categories != null) {
            for (Category category : categories) {
                if (category != null && category.text != null && !category.text.trim().isEmpty()) {
                    names.add(category.text.trim());
                }
            }
        }
        categoryNames = names.toArray(new String[0]);
    }

    /**
     * Category texts collected by parseCategories, empty before
     */
    public final String[] getCategories() {
        return categoryNames != null ? categoryNames : new String[0];
    }
}
