package app.playback;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

import app.requests.DelimiterRequest;
import app.requests.HttpRequest;
import app.requests.PlaybackRequest;
import app.requests.SeekRequest;
import app.requests.SeparatorRequest;
import app.requests.StateRequest;

/**
 * Works through PlaybackController.commandQueue on the controller's handler, in order:
 * SeparatorRequest stops the current item (saveWatchProgress), HttpRequest opens an item and
 * prepares the player with the stream its source resolved, DelimiterRequest resumes playback
 * (unsubscribeTrackUpdates), StateRequest pauses (subscribeTrackUpdates; state 1 by the user, 2
 * for a seek) and SeekRequest moves the position (onProgress).
 *
 * An HttpRequest stays at the head of the queue until it is done, so hasTwoHttpRequests tells
 * when a newer open waits behind it: the older one is then dropped, with the commands of its
 * group, instead of being played. While its source resolves the stream status is 3; the resolver
 * sets 4 when it has answered. Runs every 20 ms until the controller is released.
 */
public final class PresenterRef implements Runnable, PlaybackController.StateCallback {
    private static final String TAG = "th.w";
    private static final long INTERVAL_MS = 20L;

    // Stages of the open at the head of the queue
    private static final int IDLE = 0;
    private static final int RESOLVING = 1;
    private static final int PREPARING = 2;
    private static final int PREPARED = 3;

    public final PlaybackController presenter;
    public final Handler handler;
    public volatile int stage = IDLE;
    /** The content uri the open started with; a resolved request points at a stream instead */
    public Uri itemUri;

    public PresenterRef(PlaybackController presenter, Handler handler) {
        this.presenter = presenter;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (presenter.released) {
            return;
        }
        boolean more;
        try {
            more = step();
        } catch (Exception e) {
            // A command that fails is dropped, so it cannot block the queue. A failed open is
            // reported like one whose source found no stream.
            Log.e(TAG, "Error while handling playback command", e);
            stage = IDLE;
            if (presenter.commandQueue.poll() instanceof HttpRequest) {
                try {
                    presenter.onError("Could not open stream", e);
                } catch (Exception e2) {
                    Log.e(TAG, "Error while reporting playback error", e2);
                }
            }
            more = true;
        }
        handler.postDelayed(this, more ? 0L : INTERVAL_MS);
    }

    /**
     * Handles the head of the queue. Returns true when a command was finished and the next one can
     * follow at once.
     */
    private boolean step() {
        PlaybackController presenter = this.presenter;
        LinkedList<PlaybackRequest> queue = presenter.commandQueue;
        PlaybackRequest command = queue.peek();
        if (command == null) {
            return false;
        }
        if (command instanceof HttpRequest) {
            return open((HttpRequest) command);
        }
        queue.poll();
        if (command instanceof SeparatorRequest) {
            presenter.saveWatchProgress();
        } else if (command instanceof DelimiterRequest) {
            presenter.unsubscribeTrackUpdates();
        } else if (command instanceof StateRequest) {
            presenter.subscribeTrackUpdates(((StateRequest) command).state);
        } else if (command instanceof SeekRequest) {
            SeekRequest seek = (SeekRequest) command;
            presenter.onProgress(seek.type, seek.position);
        }
        return true;
    }

    private boolean open(HttpRequest request) {
        PlaybackController presenter = this.presenter;
        switch (stage) {
            case IDLE: {
                if (PlaybackController.hasTwoHttpRequests(presenter)) {
                    dropGroup();
                    return true;
                }
                stage = RESOLVING;
                itemUri = request.uri;
                presenter.status = 3;
                switch (request.mediaType) {
                    case 1:
                        PlaybackController.openChannel(presenter, request);
                        break;
                    case 2:
                        PlaybackController.openProgram(presenter, request);
                        break;
                    case 3:
                        PlaybackController.openRecording(presenter, request);
                        break;
                    case 4:
                        PlaybackController.openMovie(presenter, request);
                        break;
                    case 5:
                        PlaybackController.openSeries(presenter, request);
                        break;
                    default:
                        presenter.status = 4;
                        break;
                }
                return false;
            }
            case RESOLVING: {
                if (presenter.status != 4) {
                    return false;
                }
                if (PlaybackController.hasTwoHttpRequests(presenter)) {
                    stage = IDLE;
                    dropGroup();
                    return true;
                }
                Uri stream = request.uri;
                // An open that failed before asking the source leaves the content uri in place.
                if (stream == null || stream.equals(itemUri)) {
                    stage = IDLE;
                    presenter.commandQueue.poll();
                    presenter.onError(request.error != null ? request.error : "Could not open stream", null);
                    return true;
                }
                stage = PREPARING;
                presenter.prepare(stream, request.drmInfo, request.mimeType, request.streamType, request.timeshift, this);
                return stage == PREPARED && finish();
            }
            case PREPARED:
                return finish();
            default:
                return false;
        }
    }

    private boolean finish() {
        stage = IDLE;
        presenter.commandQueue.poll();
        return true;
    }

    /**
     * Drops the open at the head and the commands queued with it, up to the next stop or open.
     */
    private void dropGroup() {
        LinkedList<PlaybackRequest> queue = presenter.commandQueue;
        queue.poll();
        while (!queue.isEmpty() && !(queue.peek() instanceof SeparatorRequest) && !(queue.peek() instanceof HttpRequest)) {
            queue.poll();
        }
    }

    @Override
    public final void onSuccess() {
        stage = PREPARED;
    }

    @Override
    public final void onCancelled() {
        stage = PREPARED;
    }
}
