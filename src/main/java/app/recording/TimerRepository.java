/*
 * Stores the timer list for one EPG source as JSON in a file named "timers" under that source's
 * storage URI, and keeps the TimerScheduler in step with it. Each method that changes timers holds
 * LOCK while it loads the whole list, edits it, saves it and then starts, stops or reschedules
 * timers. That way two callers cannot interleave their read-modify-write cycles. When a load fails
 * on malformed JSON, the raw file is logged before the error is rethrown.
 */
package app.recording;

import android.content.Context;
import android.util.Log;

import app.crash.CrashlyticsSupport;
import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.settings2.UriStorage;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class TimerRepository {

    /**
     * Static, so it serializes access across every repository instance, whatever the provider.
     */
    public static final Object LOCK = new Object();

    /**
     * context and profile select the storage URI through TvSettings on every load and save.
     */
    public final Context context;
    public final EpgSource profile;
    public final TvSettings settings;

    public TimerRepository(Context context, EpgSource profile) {
        this.context = context;
        this.profile = profile;
        this.settings = new TvSettings(context);
    }

    // Logs the raw timers file together with the failure.
    public static void reportCorruptTimers(UriStorage uriStorage, Exception exception) throws IOException {
        // Only Gson's malformed-JSON failures are reported; any other exception returns without
        // reading the file.
        Throwable cause = exception.getCause();
        if (!(cause instanceof com.google.gson.stream.MalformedJsonException)) {
            return;
        }
        // Opens the file again, because loadTimers has already closed the reader that failed.
        InputStream inputStream = uriStorage.openInputStream2("timers");
        if (inputStream == null) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                } else {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
            }
        } finally {
            inputStream.close();
        }
        // Decodes with the platform default charset, the same one the InputStreamReader uses when
        // parsing.
        String content = byteArrayOutputStream.toString();
        byteArrayOutputStream.close();
        CrashlyticsSupport.logException(content, exception);
    }

    /**
     * Scans the list and returns the first timer whose id matches, or null. Every stored timer
     * needs a non-null id, or the equals call throws.
     */
    public static Timer findTimerById(String timerId, List list) {
        for (Timer timer : (List<Timer>) list) {
            if (timer.getTimerId().equals(timerId)) {
                return timer;
            }
        }
        return null;
    }

    /**
     * The caller's timerId and owner are replaced by a fresh UUID and the owner from settings. The
     * list is saved before the scheduler starts the new timer. An IOException is only logged, so
     * callers cannot tell that the add failed.
     */
    public final void addTimer(Timer timer) {
        synchronized (LOCK) {
            try {
                List<Timer> timers = loadTimers();
                Timer.TimerBuilder builder = Timer.toBuilder(timer);
                builder.timerId = UUID.randomUUID().toString();
                builder.owner = this.settings.getOwner();
                Timer added = builder.build();
                timers.add(added);
                saveTimers(timers);
                int version = TimerScheduler.VERSION;
                TimerScheduler.Holder.INSTANCE.startIfActive(this.context, this.profile.providerId, timers, added);
            } catch (IOException e) {
                Log.e("ci.h", "Error while adding timer data", e);
            }
        }
    }

    /**
     * Applies the added, updated and removed timers, in that order, to one loaded list, then saves
     * once and reschedules everything. Non-null arguments must be ArrayList instances because of
     * the casts. Added timers get new UUIDs but keep their owner. Unknown ids in updated or
     * removed are skipped. Returns false only on IOException.
     */
    public final boolean applyTimerChanges(List added, List updated, List removed) {
        synchronized (LOCK) {
            try {
                List<Timer> timers = loadTimers();
                if (added != null) {
                    Iterator<Timer> it = ((ArrayList<Timer>) added).iterator();
                    while (it.hasNext()) {
                        Timer timer = it.next();
                        Timer.TimerBuilder builder = Timer.toBuilder(timer);
                        builder.timerId = UUID.randomUUID().toString();
                        timers.add(builder.build());
                    }
                }
                if (updated != null) {
                    Iterator<Timer> it2 = ((ArrayList<Timer>) updated).iterator();
                    while (it2.hasNext()) {
                        Timer timer = it2.next();
                        Timer existing = findTimerById(timer.getTimerId(), timers);
                        if (existing != null) {
                            timers.set(timers.indexOf(existing), timer);
                            Boolean falseValue = Boolean.FALSE;
                            // A null enabled flag counts as enabled, so only a change from true or
                            // null to FALSE stops the timer. For example, null then FALSE stops
                            // it, while FALSE then FALSE does nothing.
                            if (!falseValue.equals(existing.getEnabled()) && falseValue.equals(timer.getEnabled())) {
                                int version = TimerScheduler.VERSION;
                                TimerScheduler.Holder.INSTANCE.stopIfActive(this.context, this.profile.providerId, timers, timer, false);
                            }
                        }
                    }
                }
                if (removed != null) {
                    Iterator<Timer> it3 = ((ArrayList<Timer>) removed).iterator();
                    while (it3.hasNext()) {
                        Timer timer = it3.next();
                        Timer existing = findTimerById(timer.getTimerId(), timers);
                        if (existing != null) {
                            timers.remove(existing);
                            int version = TimerScheduler.VERSION;
                            // The removed timer is stopped after it has left the list, so the list
                            // passed no longer contains it.
                            TimerScheduler.Holder.INSTANCE.stopIfActive(this.context, this.profile.providerId, timers, existing, false);
                        }
                    }
                }
                saveTimers(timers);
                int version = TimerScheduler.VERSION;
                // rescheduleAll runs over the saved list even when every argument was null.
                TimerScheduler.Holder.INSTANCE.rescheduleAll(this.context, this.profile.providerId, timers);
                return true;
            } catch (IOException e) {
                Log.e("ci.h", "Error while applying timers", e);
                return false;
            }
        }
    }

    /**
     * Returns true when the id is unknown, because there is nothing to delete. It returns false
     * only when an exception occurs, and that includes runtime exceptions.
     */
    public final boolean deleteTimer(String timerId) {
        synchronized (LOCK) {
            try {
                List<Timer> timers = loadTimers();
                Timer existing = findTimerById(timerId, timers);
                if (existing != null) {
                    timers.remove(existing);
                    saveTimers(timers);
                    int version = TimerScheduler.VERSION;
                    TimerScheduler.Holder.INSTANCE.stopIfActive(this.context, this.profile.providerId, timers, existing, true);
                }
            } catch (Exception e) {
                Log.e("ci.h", "Error while deleting timer data", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Java monitors are reentrant, so callers that already hold LOCK can call this. A missing file
     * gives an empty list, and so does an empty file, for which Gson returns null. Failures other
     * than IOException are wrapped in IOException after the corrupt-file report.
     */
    public final List<Timer> loadTimers() throws IOException {
        synchronized (LOCK) {
            UriStorage uriStorage = new UriStorage(this.context, new TvSettings(this.context).getStorageUri(this.profile.providerId));
            List<Timer> list;
            try {
                InputStream inputStream = uriStorage.openInputStream2("timers");
                if (inputStream == null) {
                    return new ArrayList<>();
                }
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                try {
                    GsonBuilder builder = new GsonBuilder();
                    Type type = new TimerListReadToken().getType();
                    list = builder.create().fromJson(inputStreamReader, type);
                } finally {
                    inputStreamReader.close();
                    inputStream.close();
                }
                if (list == null) {
                    list = new ArrayList<>();
                }
            } catch (IOException e) {
                reportCorruptTimers(uriStorage, e);
                throw e;
            } catch (Exception e2) {
                reportCorruptTimers(uriStorage, e2);
                throw new IOException(e2);
            } finally {
                // Runs on every path, including the early return of an empty list.
                uriStorage.close2();
            }
            return list;
        }
    }

    /**
     * Takes no lock itself; every caller in this class already holds LOCK. A null output stream
     * writes nothing and reports no error. Failures escape through sneakyThrow as an undeclared
     * IOException. The callers' catch blocks still catch it, because loadTimers in the same try
     * declares that exception.
     */
    public final void saveTimers(List<Timer> list) {
        try {
            Object webSchemes = UriStorage.webSchemes;
            Object genresColorsCache = TvSettings.genreColorsCache;
            Context context = this.context;
            UriStorage uriStorage = new UriStorage(context, new TvSettings(context).getStorageUri(this.profile.providerId));
            try {
                OutputStream outputStream = uriStorage.openOutputStream("timers");
                if (outputStream != null) {
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                    try {
                        Type type = new TimerListWriteToken().getType();
                        new com.google.gson.Gson().toJson(list, type, outputStreamWriter);
                        outputStreamWriter.flush();
                        outputStream.flush();
                    } finally {
                        outputStreamWriter.close();
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e2) {
                throw new IOException("Unknown exception while saving timers file", e2);
            } finally {
                uriStorage.close2();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns false when the id is unknown. After saving, a change from FALSE to true or null
     * starts the timer, and a change from true or null to FALSE stops it. Any other change leaves
     * the scheduler alone.
     */
    public final boolean updateTimer(Timer timer) {
        synchronized (LOCK) {
            try {
                List<Timer> timers = loadTimers();
                Timer existing = findTimerById(timer.getTimerId(), timers);
                if (existing == null) {
                    return false;
                }
                timers.set(timers.indexOf(existing), timer);
                saveTimers(timers);
                Boolean falseValue = Boolean.FALSE;
                if (falseValue.equals(existing.getEnabled()) && !falseValue.equals(timer.getEnabled())) {
                    int version = TimerScheduler.VERSION;
                    TimerScheduler.Holder.INSTANCE.startIfActive(this.context, this.profile.providerId, timers, timer);
                } else if (!falseValue.equals(existing.getEnabled()) && falseValue.equals(timer.getEnabled())) {
                    int version = TimerScheduler.VERSION;
                    TimerScheduler.Holder.INSTANCE.stopIfActive(this.context, this.profile.providerId, timers, timer, true);
                }
                return true;
            } catch (IOException e) {
                Log.e("ci.h", "Error while updating timer data", e);
                return false;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
