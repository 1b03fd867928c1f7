package app.settings;

import java.util.Map;

import ab.a_2;

/**
 * Instances supply field b, read by TvSettings.getRemoteControlLongButtons when reading long-press
 * mappings.
 */
class LongRemoteButtonsToken extends a_2<Map<Integer, Integer>> {}
