/*
 * Serves catalog and EPG images as file streams. openFile matches the URI to a kind of record
 * (channel, program, schedule, timer, recording, movie, series or episode), reads that record,
 * picks a cached EpgSource by the record's id field, and takes one of its fields as the image URL.
 * The image reaches the caller through a pipe: the read end is returned at once while an
 * OutputWriterTask on the loader's executor writes into the other end. Query, insert, update,
 * delete and getType do nothing useful. For most kinds, the calling package is given read access
 * to the underlying row URI before it is read.
 */
package se.elvinix.tvlibrary.core.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.epg.MultiAdapter;

import app.settings.TvSettings;
import app.settings.UriHelper;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;

import app.sourcefactory.ChannelKind;

import app.catalog.provider.Channel;
import app.catalog.provider.ChannelItem;
import app.catalog.provider.ContentItem;
import app.catalog.provider.Episode;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.RecordingSchedule;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;

import app.contenturi.ImageUris;
import app.contenturi.MovieContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import app.contenturi.TimerContract;

import app.epg2.EpgSource;
import app.epg2.OutputWriterTask;


import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ImageProvider extends ContentProvider {
    /**
     * Each pattern's integer is the case label switched on in openFile; '#' matches only numeric
     * segments, so matched URIs end in digits for Long.parseLong.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Ensures ImageUris is initialised
        Uri baseUri = ImageUris.channelUri;
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "channel/#", 0);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "program/#", 1);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "schedule/#", 2);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "timer/#", 3);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "recording/#", 4);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "movie/#", 5);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "movie_background/#", 6);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "series/#", 7);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "series_background/#", 8);
        URI_MATCHER.addURI("se.quanotec.sparkle.images", "series_episode/#", 9);
    }

    /**
     * Assigned in onCreate; openFile relies on it being set.
     */
    public TvRepository database;
    /**
     * Maps a boxed Long id to its EpgSource; it is only read and written inside the synchronized
     * getImageLoader.
     */
    public final HashMap loaderCache = new HashMap();

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are never changed through this provider; delete and update report zero rows, and
        // insert and query return null.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        database = new TvRepository(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Stays 0 when action_id is absent or not a number. In that case, the version-gated cases
        // below pass only if the library version is itself 0.
        int callerVersion = 0;
        if (uri.getQueryParameter("action_id") != null) {
            try {
                callerVersion = Integer.parseInt(uri.getQueryParameter("action_id"));
            } catch (NumberFormatException ignored) {}
        }
        String imageUrl = null;
        EpgSource loader = null;
        switch (URI_MATCHER.match(uri)) {
            case 0: {
                // All bits of the library version must be present in the caller's value. For
                // example, with library 6 (binary 110), caller 7 passes (6 & 7 = 6), while caller
                // 4 fails (4 & 6 = 4), leaving loader null so FileNotFoundException is thrown.
                if ((MultiAdapter.getLibraryVersion() & callerVersion) == MultiAdapter.getLibraryVersion()) {
                    long channelId = Long.parseLong(uri.getLastPathSegment());
                    // Ensures UriHelper is initialised
                    Uri baseUri = UriHelper.CHANNELS_URI;
                    Uri channelUri = ContentUris.withAppendedId(ChannelContract.CONTENT_URI, channelId);
                    // Permission is granted on the channel row before it is read, so the caller
                    // can also resolve that row itself.
                    grantCallerPermission(channelUri);
                    Channel channel = database.getChannelInfo(channelUri);
                    if (channel != null) {
                        loader = getImageLoader(channel.sourceId);
                        imageUrl = channel.logotype;
                    }
                }
                break;
            }
            case 1: {
                if ((MultiAdapter.getLibraryVersion() & callerVersion) == MultiAdapter.getLibraryVersion()) {
                    long programId = Long.parseLong(uri.getLastPathSegment());
                    // Ensures UriHelper is initialised
                    Uri baseUri = UriHelper.CHANNELS_URI;
                    Uri programUri = ContentUris.withAppendedId(ProgramContract.CONTENT_URI, programId);
                    grantCallerPermission(programUri);
                    ContentItem program = database.getRecording(programUri);
                    if (program != null) {
                        // Loaders are keyed by whichever id each record carries; here it is the
                        // program's categoryId.
                        loader = getImageLoader(program.categoryId);
                        imageUrl = program.previewVideoUri;
                    }
                }
                break;
            }
            case 2: {
                if ((MultiAdapter.getLibraryVersion() & callerVersion) == MultiAdapter.getLibraryVersion()) {
                    long scheduleId = Long.parseLong(uri.getLastPathSegment());
                    // Schedules are read directly by id, with no URI permission granted, unlike
                    // most other cases.
                    RecordingSchedule schedule = database.getSchedule(scheduleId);
                    if (schedule != null) {
                        loader = getImageLoader(schedule.sourceId);
                        imageUrl = schedule.thumbnailUri;
                    }
                }
                break;
            }
            case 3: {
                if ((MultiAdapter.getLibraryVersion() & callerVersion) == MultiAdapter.getLibraryVersion()) {
                    long timerId = Long.parseLong(uri.getLastPathSegment());
                    // The timer lookup returns a list; only its first entry is used, and an empty
                    // list leaves the loader unset.
                    ArrayList timers = database.loadTimers(true, ContentUris.withAppendedId(TimerContract.timerUri, timerId));
                    RecordingTimer timer;
                    if (timers.size() > 0) {
                        timer = (RecordingTimer) timers.get(0);
                    } else {
                        timer = null;
                    }
                    if (timer != null) {
                        loader = getImageLoader(timer.sourceId);
                        imageUrl = timer.thumbnailUri;
                    }
                }
                break;
            }
            case 4: {
                if ((MultiAdapter.getLibraryVersion() & callerVersion) == MultiAdapter.getLibraryVersion()) {
                    long recordingId = Long.parseLong(uri.getLastPathSegment());
                    // Ensures UriHelper is initialised
                    Uri baseUri = UriHelper.CHANNELS_URI;
                    Uri recordingUri = ContentUris.withAppendedId(RecordedProgramContract.CONTENT_URI, recordingId);
                    grantCallerPermission(recordingUri);
                    ChannelItem recording = database.getProgram(recordingUri);
                    if (recording != null) {
                        // The loader key and URL come from the recording's programId and
                        // releaseYear fields respectively.
                        loader = getImageLoader(recording.programId);
                        imageUrl = recording.releaseYear;
                    }
                }
                break;
            }
            case 5: {
                // Cases 5 to 9 skip the action_id version check and serve the image to any caller.
                long programId = Long.parseLong(uri.getLastPathSegment());
                Uri movieUri = ContentUris.withAppendedId(MovieContract.movieUri, programId);
                grantCallerPermission(movieUri);
                MovieRecord movie = database.queryMovie(movieUri);
                if (movie != null) {
                    loader = getImageLoader(movie.sourceId);
                    imageUrl = movie.image;
                }
                break;
            }
            case 6: {
                long programId = Long.parseLong(uri.getLastPathSegment());
                Uri movieUri = ContentUris.withAppendedId(MovieContract.movieUri, programId);
                grantCallerPermission(movieUri);
                MovieRecord movie = database.queryMovie(movieUri);
                if (movie != null) {
                    loader = getImageLoader(movie.sourceId);
                    imageUrl = movie.backgroundImage;
                }
                break;
            }
            case 7: {
                long programId = Long.parseLong(uri.getLastPathSegment());
                Uri seriesUri = ContentUris.withAppendedId(SeriesContract.seriesUri, programId);
                grantCallerPermission(seriesUri);
                Series series = database.getSeriesByUri(seriesUri);
                if (series != null) {
                    loader = getImageLoader(series.sourceId);
                    imageUrl = series.image;
                }
                break;
            }
            case 8: {
                long programId = Long.parseLong(uri.getLastPathSegment());
                Uri seriesUri = ContentUris.withAppendedId(SeriesContract.seriesUri, programId);
                grantCallerPermission(seriesUri);
                Series series = database.getSeriesByUri(seriesUri);
                if (series != null) {
                    loader = getImageLoader(series.sourceId);
                    imageUrl = series.backgroundImage;
                }
                break;
            }
            case 9: {
                long programId = Long.parseLong(uri.getLastPathSegment());
                Uri episodeUri = ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, programId);
                grantCallerPermission(episodeUri);
                // The episode carries its own image but not a source id. The parent series must
                // also be found, and granted, before a loader can be chosen; without it, no image
                // is served.
                Episode episode = database.getEpisode(episodeUri);
                if (episode != null) {
                    Uri seriesUri = ContentUris.withAppendedId(SeriesContract.seriesUri, episode.seriesId);
                    grantCallerPermission(seriesUri);
                    Series series = database.getSeriesByUri(seriesUri);
                    if (series != null) {
                        loader = getImageLoader(series.sourceId);
                        imageUrl = episode.image;
                    }
                }
                break;
            }
            default: {
                // An unmatched URI throws IllegalArgumentException rather than
                // FileNotFoundException.
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // A missing record, a loader that could not be created, or a null or empty URL all fall
        // through to the FileNotFoundException below.
        if (loader != null && !TextUtils.isEmpty(imageUrl)) {
            try {
                // fds[0] is the read end handed to the caller; fds[1] is the write end given to
                // the writer task.
                ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
                Context context = getContext();
                // Closing this stream closes the write descriptor, which is what signals end of
                // file to the reader.
                ParcelFileDescriptor.AutoCloseOutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(fds[1]);
                // The write runs asynchronously on the loader's executor, so openFile returns
                // before any image bytes exist.
                loader.executor.submit(new OutputWriterTask(loader, context, imageUrl, stream));
                return fds[0];
            } catch (IOException e) {
                // Pipe creation failure is reported as FileNotFoundException, the only checked
                // exception openFile declares.
                throw new FileNotFoundException("Error while loading image " + uri);
            }
        }
        throw new FileNotFoundException("Unable to load image " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Synchronized so concurrent openFile calls cannot race on the cache and create two loaders
     * for the same id. A null from createRecord is not cached, so creation is retried on the next
     * request for that id.
     */
    public final synchronized EpgSource getImageLoader(long categoryId) {
        EpgSource loader = (EpgSource) loaderCache.get(categoryId);
        if (loader == null) {
            TvSettings settings = new TvSettings(getContext());
            // The id is narrowed to int here, while the cache key stays the full long value.
            loader = ChannelKind.createRecord(getContext(), settings, null, (int) categoryId);
            if (loader != null) {
                loaderCache.put(categoryId, loader);
            }
        }
        return loader;
    }

    // Grants read access on the uri to a calling package other than this one
    public final void grantCallerPermission(Uri uri) {
        // The caller's name is derived from the binder calling uid, so this is only meaningful
        // while handling an incoming binder call such as openFile.
        String nameForUid = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
        // Here -1 is PackageManager.PERMISSION_DENIED and 1 is
        // Intent.FLAG_GRANT_READ_URI_PERMISSION, so a grant is made only when the caller lacks
        // read access already.
        if (!Objects.equals(getContext().getPackageName(), nameForUid)
                && getContext().checkCallingUriPermission(uri, 1) == -1) {
            getContext().grantUriPermission(nameForUid, uri, 1);
        }
    }
}
