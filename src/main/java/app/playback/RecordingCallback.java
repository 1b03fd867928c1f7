/*
 * Carries out the capture once the EPG loader delivers a programme. The programme's title serves
 * as the stream URL and its description as the license string for a DRM session manager, and a
 * LicenseFetchTask is posted to the main looper. The calling thread then polls once per second
 * until the timer's stop time, or until it is interrupted or the owning task is cancelled or
 * finished. Every 30 seconds it refreshes the stored recording's times and checks free space.
 * Afterwards it turns the outcome into messages in the shared list and calls
 * DvrRecordingTask.finishRecording.
 */
package app.playback;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.recording.Recording.RecordingBuilder;
import app.recording.RecordingStore;
import app.recording.Timer;
import app.recording.Timer.TimerBuilder;
import app.recording.TimerRepository;
import app.settings2.DeviceUtils;
import app.settings2.UriStorage;
import se.quanotec.sparkle.R;

public final class RecordingCallback implements ResultCallback {
    public final RecordingStore recordingStore;
    public final OutputStream stream;
    public final UriStorage uriStorage;
    public final ArrayList messages;
    public final TimerBuilder timerBuilder;
    public final RecordingBuilder recordingBuilder;
    public final DvrRecordingTask owner;
    public final DvrRecordingTask task;
    public final ArrayList errors;
    public final OutputStream output;
    public final Timer timer;

    /**
     * messages and errors, stream and output, and owner and task each hold the same object, so a
     * message added under either name lands in the list that run created.
     */
    public RecordingCallback(DvrRecordingTask owner, TimerBuilder timerBuilder, Timer timer, UriStorage uriStorage, ArrayList messages, OutputStream stream, RecordingBuilder recordingBuilder, RecordingStore recordingStore) {
        super();
        this.owner = owner;
        this.task = owner;
        this.errors = messages;
        this.output = stream;
        this.timerBuilder = timerBuilder;
        this.timer = timer;
        this.uriStorage = uriStorage;
        this.messages = messages;
        this.stream = stream;
        this.recordingBuilder = recordingBuilder;
        this.recordingStore = recordingStore;
    }

    @Override
    public final void onResult(Object o) {
        Programme entry = (Programme) o;
        if (entry != null) {
            String url = entry.title;
            String clearKeys = entry.description;
            // Status 2 is written to the stored timer before capture starts.
            timerBuilder.status = 2;
            new TimerRepository(owner.context, owner.source).updateTimer(timerBuilder.build());
            final long stopAt = timer.getStop();
            try {
                // Free space is checked against a threshold of 50,000,000 bytes before starting.
                // An IOException with the message "Out of disk space" is reported below as a
                // no-space error.
                uriStorage.getFreeSpace(50000000L);
                // start recording
                final String licenseUrl = owner.source.getDownloader().stripCredentials(clearKeys);
                androidx.media3.exoplayer.drm.DrmSessionManager drmSessionManager = LivePlayer.createDrmSessionManager(entry.subtitle, licenseUrl, owner.source.getDownloader(), owner.storage.allowsInsecure(), owner.source.getHeadersForUrls(url, clearKeys), owner.source.getUserAgent(Uri.parse(url)));
                // The DRM session manager and the programme go to a LicenseFetchTask on the main
                // thread; this thread only polls.
                new Handler(Looper.getMainLooper()).post(new LicenseFetchTask(this, entry, drmSessionManager));
                long checkStorage = System.currentTimeMillis();
                // Thread.interrupted() also clears the interrupt flag when it returns true.
                while (!Thread.interrupted() && !owner.isCancelled() && !owner.finished && System.currentTimeMillis() <= stopAt) {
                    // triggers update every 30 seconds
                    if (System.currentTimeMillis() - checkStorage > 30 * 1000) {
                        if (!owner.streamStarted){
                            // sets start time of recording to first actual recording in the stream
                            recordingBuilder.start = System.currentTimeMillis();
                        }
                        recordingBuilder.stop = System.currentTimeMillis();
                        // Saving every 30 seconds keeps the stored stop time close to the real
                        // progress if the recording is cut off before finishing.
                        recordingStore.updateRecording(recordingBuilder.build());
                        checkStorage = System.currentTimeMillis();
                        uriStorage.getFreeSpace(50000000L);
                    }
                    Thread.sleep(1000);
                }
            } catch (final IOException e) {
                // The disk-space case shows its own notification text and stores the localized
                // no-space message. Other IOExceptions store their own message, or "Unknown error"
                // when it is null.
                if ("Out of disk space".equals(e.getMessage())) {
                    DeviceUtils.showMessage(owner.context, owner.context.getString(R.string.notification_dvr_error), owner.context.getString(R.string.notification_dvr_error_no_space));
                } else {
                    DeviceUtils.showMessage(owner.context, owner.context.getString(R.string.notification_dvr_error), owner.context.getString(R.string.notification_dvr_error_unknown));
                }
                if (e.getMessage() != null) {
                    if ("Out of disk space".equals(e.getMessage())) {
                        messages.add(owner.context.getString(R.string.notification_dvr_error_no_space));
                    } else {
                        messages.add(e.getMessage());
                    }
                } else {
                    messages.add("Unknown error");
                }
            } catch (final InterruptedException e) {
                // An interrupt during the sleep ends the loop like Thread.interrupted() does.
            } catch (final Exception e) {
                if (e.getMessage() != null) {
                    messages.add(e.getMessage());
                } else {
                    messages.add("Unknown error");
                }
            } finally {
                // ReleaseTask is posted in finally, so it is queued on the main thread whichever
                // way the loop ended.
                new Handler(Looper.getMainLooper()).post(new ReleaseTask(this));
            }
            // A stream that never started and is not finished counts as "Stream timeout". A
            // started stream that had errors but was not marked finished gets "Finished with
            // errors".
            if (owner.streamStarted || owner.finished) {
                if (owner.streamStarted && !owner.finished && owner.hadErrors) {
                    messages.add("Finished with errors");
                }
            } else {
                messages.add("Stream timeout");
            }
            // Cancellation adds one reason taken from the owner's status code. Status 2 yields
            // "Too low priority", and an unlisted code such as 7 yields "Stopped by system (7)".
            if (owner.isCancelled()) {
                switch (owner.getStatus()) {
                    case -128:
                    case 3:
                        messages.add("System timeout");
                        break;
                    case 1:
                    case 13:
                        messages.add("Cancelled");
                        break;
                    case 2:
                        messages.add("Too low priority");
                        break;
                    case 4:
                    case 12:
                        messages.add("Stopped by device (" + owner.getStatus() + ")");
                        break;
                    case 11:
                        messages.add("Unable to run");
                        break;
                    default:
                        messages.add("Stopped by system (" + owner.getStatus() + ")");
                }
            }
        } else {
            messages.add("Tuning error");
        }
        // triggers post-processing
        owner.finishRecording(messages.size() == 0, timerBuilder, recordingBuilder, messages, uriStorage);
    }
}
