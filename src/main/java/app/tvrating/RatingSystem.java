/*
 * Groups rating definitions under a system name and the region codes it applies to.
 * RatingSystemBuilder collects regions and ratings, and build hands its own lists to the new
 * system, turning empty ones into null.
 */
package app.tvrating;

import java.util.ArrayList;
import java.util.List;

public final class RatingSystem {
    public final String name;
    public final List<String> regions;
    public final List<Rating> ratings;

    public RatingSystem(String name, ArrayList regions, ArrayList ratings) {
        this.name = name;
        this.regions = regions;
        this.ratings = ratings;
    }

    public static final class RatingSystemBuilder {
        public String name;
        public final ArrayList regions = new ArrayList();
        public final ArrayList ratings = new ArrayList();

        /**
         * Splits on commas and drops the whitespace around them, so "CN, CU" adds "CN" and "CU".
         */
        public final void addRegions(String regions) {
            String[] iterable = regions.split("\\s*,\\s*");

            for(Object item : iterable) {
                this.regions.add(item);
            }

        }

        public final void addRating(Rating rating) {
            this.ratings.add(rating);
        }

        public final RatingSystem build() {
            // The builder's own lists are passed on rather than copied, so later additions to this
            // builder would show up in the built system.
            return new RatingSystem(this.name, this.regions.size() <= 0 ? null : this.regions, this.ratings.size() > 0 ? this.ratings : null);
        }
    }
}
