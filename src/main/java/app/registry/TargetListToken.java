/*
 * Gson type token keeping the full List of episode arrays type, which erasure would otherwise
 * lose.
 */
package app.registry;

import app.xtream.model.SeriesDetails;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class TargetListToken extends TypeToken<List<SeriesDetails.Episode[]>> {
    public TargetListToken() {}
}
