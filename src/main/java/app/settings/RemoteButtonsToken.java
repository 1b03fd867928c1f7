/*
 * Gson type token for Map<Integer, Integer>, used to decode stored normal button overrides.
 */
package app.settings;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

class RemoteButtonsToken extends TypeToken<Map<Integer, Integer>> {}
