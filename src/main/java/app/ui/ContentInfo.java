/*
 * Immutable value holder describing one piece of content for display: identity, number and name,
 * text, artwork URLs, year, duration, rating, genres, dimensions and a locked flag. A nested
 * Restriction describes either a rating-based limit or a plain lock. Every field is set once in a
 * constructor and read directly, with no validation, so any field may be null.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import images.ImageSource;
import com.bumptech.glide.load.Key;
import se.quanotec.sparkle.R;

public final class ContentInfo {
    public final String description;
    public final String subtitle;
    public final CharSequence summary;
    public final String imageUrl;
    public final String logoUrl;
    public final Integer duration;
    public final Restriction restriction;
    public final Integer rating;
    public final List<String> genres;
    public final Integer width;
    public final Integer height;
    public final Long id;
    public final Integer number;
    public final String name;
    public final Integer year;
    public final Boolean locked;

    /**
     * Genres arrive as a raw ArrayList and the same list reference is stored, so later changes to
     * the caller's list show through genres.
     */
    public ContentInfo(Long id, Integer number, String name, String description, String subtitle,
            CharSequence summary, String imageUrl, String logoUrl, Integer year, Integer duration,
            Restriction restriction, Boolean locked, Integer rating, ArrayList genres, Integer width, Integer height) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.subtitle = subtitle;
        this.summary = summary;
        this.imageUrl = imageUrl;
        this.logoUrl = logoUrl;
        this.year = year;
        this.duration = duration;
        this.restriction = restriction;
        this.locked = locked;
        this.rating = rating;
        this.genres = genres;
        this.width = width;
        this.height = height;
    }

    /**
     * Two forms exist: a rating-based one with a rating system, a rating value and optional age
     * bounds and limit, which leaves iconResId null; and a plain lock, which sets only iconResId.
     */
    public static final class Restriction {
        public final Integer ageLimit;
        public final Integer iconResId;
        public final ImageSource ratingSystem;
        public final Key ratingValue;
        public final Integer minAge;
        public final Integer maxAge;

        /**
         * Rating-only form; minAge, maxAge and ageLimit stay null.
         */
        public Restriction(ImageSource ratingSystem, Key ratingValue) {
            this(ratingSystem, ratingValue, null, null, null);
        }

        public Restriction(ImageSource ratingSystem, Key ratingValue, Integer minAge, Integer maxAge, Integer ageLimit) {
            this.ratingSystem = ratingSystem;
            this.ratingValue = ratingValue;
            this.minAge = minAge;
            this.maxAge = maxAge;
            this.ageLimit = ageLimit;
            this.iconResId = null;
        }

        /**
         * Lock form: all rating data is null and the locked drawable is the only thing left to
         * show.
         */
        public Restriction() {
            this.ratingSystem = null;
            this.ratingValue = null;
            this.minAge = null;
            this.maxAge = null;
            this.ageLimit = null;
            this.iconResId = R.drawable.locked;
        }
    }
}
