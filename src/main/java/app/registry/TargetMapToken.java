package app.registry;

import app.xtream.model.SeriesDetails;

import types.TypeCapture;

import java.util.Map;

/**
 * Subclassing fixes the map type argument so it survives erasure.
 */
class TargetMapToken extends TypeCapture<Map<String, SeriesDetails.Episode[]>> {
    public TargetMapToken() {}
}
