/*
 * Gson type token keeping a String-keyed map of episode arrays for deserialization.
 */
package app.registry;

import app.xtream.model.SeriesDetails;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class TargetMapToken extends TypeToken<Map<String, SeriesDetails.Episode[]>> {
    public TargetMapToken() {}
}
