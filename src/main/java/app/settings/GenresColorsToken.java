package app.settings;

import java.util.Map;

import ab.a_2;

/**
 * Instances supply field b, read by TvSettings.getGenreColors when reading stored genre colors.
 */
class GenresColorsToken extends a_2<Map<String, Integer>> {
}
