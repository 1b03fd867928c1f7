/*
 * Runs one scheduled DVR recording on its own thread. It picks a recording source by priority,
 * waits for the storage destination, finds the timer by id, adds a new recording entry to the
 * store and opens the output file there. The capture itself is handed to RecordingCallback through
 * an EPG loader. Every failure path in run ends in finishRecording, which closes the destination
 * and writes error text onto either the timer or the recording. The public flags are shared with
 * that callback, which reads them in its polling loop.
 */
package app.playback;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.recording.Recording;
import app.recording.Recording.RecordingBuilder;
import app.recording.RecordingStore;
import app.recording.Timer;
import app.recording.Timer.TimerBuilder;
import app.recording.TimerRepository;
import app.settings.TvSettings;
import app.settings2.UriStorage;
import app.sourcefactory.ChannelKind;

public class DvrRecordingTask implements Runnable {

    public final Context context;
    public final TvSettings storage;
    /**
     * Matched against the loaded timers in run; once a recording entry exists, finishRecording
     * deletes the timer with this id from the repository.
     */
    public final String timerId;
    /**
     * May be null; run then goes straight to finishRecording, and finishRecording skips all
     * repository work.
     */
    public final EpgSource source;
    public PlayerCacheController callback;
    /**
     * Read by RecordingCallback: a true value ends its polling loop early and prevents the "Stream
     * timeout" message.
     */
    public boolean finished = false;
    /**
     * Read by RecordingCallback: while false, each 30-second update moves the recording start to
     * the current time.
     */
    public boolean streamStarted = false;
    /**
     * Read by RecordingCallback: together with a started, unfinished stream it adds "Finished with
     * errors".
     */
    public boolean hadErrors = false;

    public final int retryCount;

    public DvrRecordingTask(final int priority, final Context context, final String timerId) {
        this.context = context;
        this.timerId = timerId;
        this.storage = new TvSettings(context);
        source = ChannelKind.createRecord(context, storage, null, priority);
        // Sums backoff steps until the total reaches ten minutes or 100 steps. At step 0 the
        // exponent is -1 and (int) 0.5 is 0, so that step adds nothing. Steps 1 to 4 add 1, 2, 4
        // and 8 seconds (15,000 ms in all), and each later step adds 16,000 ms. The total first
        // reaches 600,000 ms at step 41 (607,000 ms), so retryCount becomes 41.
        int fallBackCounter = 0;
        int retryMiliSeconds = 0;
        while (true) {
            retryMiliSeconds += 1 * 1000 * (int) Math.pow(2, Math.min(fallBackCounter - 1, 4));  // Grows 1, 2, 4, 8, 16, 16, 16 etc seconds
            if (retryMiliSeconds >= 10 * 60 * 1000 || fallBackCounter >= 100) {
                break;
            }
            fallBackCounter++;
        }
        retryCount = fallBackCounter;

    }

    /**
     * Drops every character in the regex class, dots included, and turns spaces into underscores,
     * so "Late News: Part 1" becomes "Late_News_Part_1". The title is cut to 238 characters, so
     * with the _HHmm_yyyyMMdd suffix and .ts the name is at most 238+1+4+1+8+3 = 255 characters.
     * Both time parts come from the recording start in the default locale.
     */
    public static String buildFileName(Recording recording) {
        String title = recording.getName()
                .replaceAll("[\"*/:<>?\\\\|+,.;=\\[\\]\\?#]", "")
                .replace(" ", "_");
        if(title.length() > 238) {
            title = title.substring(0, 238);
        }
        return title + "_" + new SimpleDateFormat("HHmm", Locale.getDefault()).format(
                new Date(recording.getStart())) + "_" +
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(recording.getStart())) + ".ts";
    }

    /**
     * Final step of every path. The destination is closed first. If a source exists and there is
     * no recording builder, the timer is kept and the errors are written into its description.
     * With a recording builder, the timer is deleted and the recording's stop time and description
     * are updated instead.
     */
    public void finishRecording(final boolean success, final TimerBuilder timerBuilder,
                         final RecordingBuilder recordingBuilder,
                         final List<String> errorMessages,
                         final UriStorage uriDestination) {
        if (uriDestination != null) uriDestination.close2();
        if (source != null) {
            final TimerRepository repository = new TimerRepository(context, source);
            if (recordingBuilder == null) {
                if (timerBuilder != null) {
                    // Errors are joined as "[e1, e2] " in front of the old description, with
                    // backslashes doubled. For ["File error"] and "Movie" this gives "[File error]
                    // Movie", and a null description leaves "[File error] ". An empty or null list
                    // keeps the description unchanged.
                    timerBuilder.description = errorMessages != null && errorMessages.size() > 0 ?
                            "[" + TextUtils.join(", ", errorMessages).replace("\\", "\\\\") + "] " +
                                    (timerBuilder.build().getDescription() != null ? timerBuilder.build().getDescription() : "") :
                            timerBuilder.build().getDescription();
                    repository.updateTimer(timerBuilder.build());
                }
            } else {
                repository.deleteTimer(timerId);
                final RecordingStore recordingStore = new RecordingStore(context, source);
                // Stamped with the current time, so the stored recording ends at the moment
                // finishing ran.
                recordingBuilder.stop = System.currentTimeMillis();
                recordingBuilder.description = errorMessages != null && errorMessages.size() > 0 ?
                        "[" + TextUtils.join(", ", errorMessages).replace("\\", "\\\\") + "] " +
                                (recordingBuilder.build().getDescription() != null ? recordingBuilder.build().getDescription() : "") :
                        recordingBuilder.build().getDescription();
                recordingStore.updateRecording(recordingBuilder.build());
            }
        }
    }

    @Override
    public final void run() {
        Timer timer;
        if (source != null) {
            // The storage location is looked up per provider of the resolved source.
            final String dvrStorageLocation = storage.getStorageLocation(source.providerId);

            final UriStorage uriDestination = new UriStorage(context, dvrStorageLocation);
            boolean destinationAvailable = false;
            int counter = 3;
            // checks up to four times, about 30 seconds in total, for the destination to get available
            try {
                while (true) {
                    // an availability of 0 means the destination can be used
                    destinationAvailable = uriDestination.getAvailability() == 0;
                    if (destinationAvailable || counter <= 0) {
                        break;
                    }
                    // wait 10 seconds in between tries
                    Thread.sleep(10 * 1000);
                    counter--;
                }
            } catch (InterruptedException e) {
                // don't do anything
            }
            // An interrupt during the wait leaves this false, because a sleep only follows an
            // unavailable check. The task then finishes without touching any timer or recording.
            if (destinationAvailable) {
                final ArrayList<String> errorMessages = new ArrayList<>();
                timer = null;
                try {
                    // All timers are loaded and matched by id. Any exception is logged and leaves
                    // timer null, which ends in "Timer not found".
                    final List<Timer> timers = new TimerRepository(context, source).loadTimers();
                    for (final Timer currentTimer : timers) {
                        if (currentTimer.getTimerId().equals(timerId)) {
                            timer = currentTimer;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e("th.e", "Error while getting timer with id " + timerId, e);
                }
                if (timer != null) {
                    final TimerBuilder timerBuilder = Timer.toBuilder(timer);
                    Recording recording = null;
                    final RecordingStore recordingStore = new RecordingStore(context, source);
                    // Start and stop both begin at the current time; the callback later moves them
                    // while the stream runs.
                    final Recording preRecording = new Recording(
                            System.currentTimeMillis(), System.currentTimeMillis(),
                            timer.getSeason(), timer.getEpisode(),
                            null,
                            timer.getProgramId(), timer.getChannelId(), timer.getScheduleId(), timer.getName(),
                            timer.getDescription(), null,
                            timer.getThumbnail(),
                            timer.getContentRating(), timer.getEpisodeTitle(), timer.getGenre());
                    // Load, append and save run under RecordingStore.LOCK, so they do not
                    // interleave with other code that holds the same lock while rewriting the
                    // list. The entry gets a random UUID as its id, and an IOException leaves
                    // recording null.
                    synchronized (RecordingStore.LOCK) {
                        try {
                            final List<Recording> recordings = recordingStore.loadRecordings();
                            final RecordingBuilder tempBuilder = Recording.toBuilder(preRecording);
                            tempBuilder.recordingId = UUID.randomUUID().toString();
                            final Recording newRecording = tempBuilder.build();
                            recordings.add(newRecording);
                            recordingStore.saveRecordings(recordings);
                            recording = newRecording;
                        } catch (IOException e) {
                            Log.e("ci.b", "Error while adding recording data", e);
                        }
                    }
                    if (recording != null) {
                        final RecordingBuilder recordingBuilder = Recording.toBuilder(recording);
                        try {
                            final String fileName = buildFileName(recording);
                            final List<com.hierynomus.msdtyp.AccessMask> attributes = Arrays.asList(com.hierynomus.msdtyp.AccessMask.GENERIC_WRITE);
                            final List<com.hierynomus.mssmb2.SMB2ShareAccess> shareAccess = Arrays.asList(com.hierynomus.mssmb2.SMB2ShareAccess.FILE_SHARE_READ);
                            // Opens the file with write access while letting others read it, using
                            // SMB access-mask and share-access types.
                            final OutputStream stream = uriDestination.openStreamForWrite(fileName, attributes, new HashSet<>(shareAccess), 4, true);
                            if (stream != null) {
                                String prefix = Uri.parse(dvrStorageLocation).getScheme() == null ? "file://" : "";
                                recordingBuilder.url = prefix + dvrStorageLocation + "/" + fileName;
                                final Timer channelTimer = timer;
                                // fetch loads EPG entries for the timer's channel, and isValid
                                // returns true only for a programme whose rating and
                                // durationMinutes are both null.
                                final EpgSource.AsyncLoader<Programme> loader = new EpgSource.AsyncLoader<Programme>() {
                                    @Override
                                    public final boolean fetch(ResultCallback<Programme> callback) {
                                        return source.loadEpgEntries(channelTimer.getChannelId(), callback);
                                    }

                                    @Override
                                    public final boolean isValid(Programme data) {
                                        return data != null && data.rating == null && data.durationMinutes == null;
                                    }
                                };
                                // The callback shares errorMessages, the stream and the
                                // destination, and calls finishRecording itself at its end, so run
                                // does not finish on this path.
                                loader.load(new RecordingCallback(this, timerBuilder, timer, uriDestination, errorMessages, stream, recordingBuilder, recordingStore));
                            } else {
                                // The recording entry already exists, so it is passed on;
                                // finishRecording then deletes the timer and stamps the
                                // recording's stop time.
                                errorMessages.add("File error");
                                finishRecording(false, timerBuilder, recordingBuilder, errorMessages, uriDestination);
                            }
                        } catch (final Exception e) {
                            Log.e("th.e", "Unknown error while recording", e);
                            errorMessages.add(e.getMessage());
                            finishRecording(false, timerBuilder, recordingBuilder, errorMessages, uriDestination);
                        }
                    } else {
                        Log.e("th.e", "Error while adding recording");
                        errorMessages.add("File error");
                        // No recording was stored, so passing null keeps the timer and writes the
                        // error into its description.
                        finishRecording(false, timerBuilder, null, errorMessages, uriDestination);
                    }
                } else {
                    Log.e("th.e", "Timer with id " + timerId + " not found");
                    errorMessages.add("Timer not found");
                    finishRecording(false, null, null, errorMessages, uriDestination);
                }

            } else {
                Log.e("th.e", "Could not get DVR storage location");
                // Both builders are null, so finishRecording only closes the destination.
                finishRecording(false, null, null, null, uriDestination);
            }
        } else {
            Log.e("th.e", "Source not found");
            finishRecording(false, null, null, null, null);
        }
    }

    public int getStatus() {
        throw null;
    }

    public boolean isCancelled() {
        throw null;
    }

}
