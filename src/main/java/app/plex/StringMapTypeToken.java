package app.plex;

import java.util.Map;

import ab.a_2;

/**
 * Its b field supplies the Type used to parse a stored key pair.
 */
class StringMapTypeToken extends a_2<Map<String, String>> {
}
