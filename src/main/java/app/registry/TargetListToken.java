package app.registry;

import app.xtream.model.SeriesDetails;

import types.TypeCapture;

import java.util.List;

/**
 * Subclassing fixes the list type argument so it survives erasure.
 */
class TargetListToken extends TypeCapture<List<SeriesDetails.Episode[]>> {
    public TargetListToken() {}
}
