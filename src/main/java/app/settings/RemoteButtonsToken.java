package app.settings;

import java.util.Map;

import ab.a_2;

/**
 * Instances supply field b, read by TvSettings.getRemoteControlButtons when reading short-press
 * mappings.
 */
class RemoteButtonsToken extends a_2<Map<Integer, Integer>> {}
