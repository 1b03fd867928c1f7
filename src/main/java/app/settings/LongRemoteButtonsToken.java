/*
 * Gson type token for Map<Integer, Integer>, used to decode stored long-press button overrides.
 */
package app.settings;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

class LongRemoteButtonsToken extends TypeToken<Map<Integer, Integer>> {}
