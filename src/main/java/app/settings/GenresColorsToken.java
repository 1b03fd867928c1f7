/*
 * Gson type token for Map<String, Integer>, used to decode stored genre color overrides.
 */
package app.settings;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

class GenresColorsToken extends TypeToken<Map<String, Integer>> {
}
