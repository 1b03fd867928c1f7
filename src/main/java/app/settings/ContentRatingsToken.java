package app.settings;

import java.util.List;

import ab.a_2;

/**
 * Instances supply field b, read by TvSettings.getContentRatings when reading the stored ratings.
 */
class ContentRatingsToken extends a_2<List<String>> {
}
