package app.playback;

import app.catalog.provider.ContentItem;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.requests.HttpRequest;

/**
 * Resolves the catch-up stream of a program: the source's channel id, the program's start and end,
 * the position playback starts at and the program's catch-up id.
 */
public final class ReleaseMatchFilter extends StreamLoader {
    public final ContentItem program;
    public final HttpRequest request;

    public ReleaseMatchFilter(PlaybackController presenter, ContentItem program, HttpRequest request) {
        super(presenter);
        this.program = program;
        this.request = request;
    }

    @Override
    public final boolean fetch(ResultCallback<Programme> callback) {
        // sortKey and durationMillis hold the program's start_time and end_time; both must be set.
        return presenter.mediaClient.loadProgramsInRange(program.movieId, program.sortKey, program.durationMillis,
                presenter.getStartPosition(), program.internalProviderId, callback);
    }
}
