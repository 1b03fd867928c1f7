/*
 * Gson type token for List<String>, used to decode the stored content ratings JSON.
 */
package app.settings;

import java.util.List;

import com.google.gson.reflect.TypeToken;

class ContentRatingsToken extends TypeToken<List<String>> {
}
