/*
 * Hash map from string keys to main settings VisibleMenuFlag values.
 */
package se.quanotec.sparkle;

import java.util.HashMap;

public final class SectionMap extends HashMap<String, SettingsActivity.MainSettings.MainSettingsFragment.VisibleMenuFlag> {}
