package app.live;

/**
 * Carries the playback controller whose clock a source updates from EpgSource.loadEpisodes.
 */
public final class EpisodeCallback {
    public final Object controller;

    public EpisodeCallback(Object controller) {
        this.controller = controller;
    }
}
