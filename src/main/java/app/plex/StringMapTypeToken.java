package app.plex;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

/**
 * Its getType() supplies the Type used to parse a stored key pair.
 */
class StringMapTypeToken extends TypeToken<Map<String, String>> {
}
