/*
 * Keeps all recordings of one source as a single JSON list in a file named recordings, at the DVR
 * location TvSettings gives for storage.providerId, and reads and rewrites it whole with Gson.
 * Each method that opens a UriStorage for that location closes it in a finally block.
 * deleteRecording and updateRecording load, change and save the list while holding LOCK, so two
 * edits in the process cannot interleave and lose each other's changes; saveRecordings takes no
 * lock itself. Malformed JSON is reported with the raw file content before the error is rethrown.
 */
package app.recording;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import app.crash.CrashlyticsSupport;
import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.settings2.UriStorage;

public final class RecordingStore {
    private static final String TAG = "ci.b";
    /**
     * Static, so it serializes work across every instance; loadRecordings takes it again
     * re-entrantly when called from methods that already hold it.
     */
    public static final Object LOCK = new Object();
    public final Context context;
    public final EpgSource storage;

    public RecordingStore(
            Context context,
            EpgSource storage
    ) {
        this.context = context;
        this.storage = storage;
    }

    // Reports the raw file content when parsing failed on malformed data.
    public static void reportCorruptRecordings(UriStorage client, Exception exception) throws IOException {
        // Gson reports syntax errors wrapped in another exception, so the cause is checked; the
        // file is opened again because the failed read already used up its stream.
        if (exception.getCause() instanceof com.google.gson.stream.MalformedJsonException) {
            InputStream ris = client.openInputStream2("recordings");
            if (ris != null) {
                try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = ris.read(buffer)) != -1) {
                    result.write(buffer, 0, length);
                }
                String recordings = result.toString();
                result.close();
                CrashlyticsSupport.logException(recordings, exception);
                } finally {
                    ris.close();
                }
            }
        }
    }

    /**
     * deleteRecordingFile logs and returns on failure, so the entry is removed even if its file
     * stays; every error here is logged, not thrown.
     */
    public final void deleteRecording(String recordingId) {
        synchronized (LOCK) {
            try {
                List<Recording> recordings = loadRecordings();
                Recording recording = null;
                // Only the first entry with a matching id is removed.
                for (Recording current : recordings) {
                    if (current.getRecordingId().equals(recordingId)) {
                        recording = current;
                        break;
                    }
                }
                if (recording != null) {
                    deleteRecordingFile(recording);

                    recordings.remove(recording);
                    saveRecordings(recordings);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while deleting recording data", e);
            }
        }
    }

    /**
     * Only the URL's last path segment is used, as a name within the DVR location; e.g. a URL
     * whose path ends in rec/123.ts deletes 123.ts.
     */
    public final void deleteRecordingFile(Recording recording) {
        UriStorage client = new UriStorage(
                context,
                new TvSettings(context).getDvrLocation(storage.providerId)
        );
        try {
            if (recording.getUrl() != null) {
                String fileName = Uri.parse(recording.getUrl()).getLastPathSegment();
                client.delete(fileName);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while deleting recordings file", e);
            return;
        } finally {
            client.close2();
        }
    }

    /**
     * A missing file (null stream) and a file holding JSON null both yield an empty ArrayList, so
     * callers can add and remove entries; a non-IO failure such as a parse error is rethrown
     * wrapped in IOException.
     */
    public final List<Recording> loadRecordings() throws IOException {
        synchronized (LOCK) {
            UriStorage client = new UriStorage(
                    context,
                    new TvSettings(context).getDvrLocation(storage.providerId)
            );
            InputStream ris = null;
            try {
                ris = client.openInputStream2("recordings");
                if (ris != null) {
                    InputStreamReader reader = new InputStreamReader(ris);
                    List<Recording> root = new com.google.gson.Gson().fromJson(reader,
                            new ReadRecordingListType().getType());
                    reader.close();
                    if (root == null) {
                        root = new ArrayList<>();
                    }
                    return root;
                }
                return new ArrayList<>();
            } catch (IOException e) {
                reportCorruptRecordings(client, e);
                throw e;
            } catch (Exception e) {
                reportCorruptRecordings(client, e);
                throw new IOException(e);
            } finally {
                if (ris != null) {
                    ris.close();
                }
                client.close2();
            }
        }
    }

    /**
     * Replaces the file with the given list; if openOutputStream returns null nothing is written
     * and no error is raised. Failures leave as IOException through sneakyThrow although none is
     * declared, and both callers here catch them.
     */
    public final void saveRecordings(
            List<Recording> recordings
    ) {
        UriStorage client = new UriStorage(
                context,
                new TvSettings(context).getDvrLocation(storage.providerId)
        );
        try {
            OutputStream ros = client.openOutputStream("recordings");
            if (ros != null) {
                OutputStreamWriter osw = new OutputStreamWriter(ros);
                try {
                new com.google.gson.Gson().toJson(recordings, new WriteRecordingListType().getType(), osw);
                osw.flush();
                ros.flush();
                osw.close();
                } finally {
                ros.close();
                }
            }
        } catch (IOException ioe) {
            throw sneakyThrow(ioe);
        } catch (Exception e) {
            throw sneakyThrow(new IOException("Unknown exception while saving recordings file", e));
        } finally {
            client.close2();
        }
    }

    /**
     * Swaps the stored entry with the same id for the given one, which moves it to the end of the
     * list; when no entry matches, nothing is saved and the given recording's file is deleted.
     */
    public final void updateRecording(Recording recording) {
                synchronized (LOCK) {
                    try {
                        List<Recording> recordings = loadRecordings();
                        String originalId = recording.getRecordingId();
                        Recording originalRecording = null;
                        for (Recording current : recordings) {
                            if (current.getRecordingId().equals(originalId)) {
                                originalRecording = current;
                                break;
                            }
                        }
                        if (originalRecording != null) {
                            recordings.remove(originalRecording);
                            recordings.add(recording);

                            saveRecordings(recordings);
                        } else {
                            Log.w(TAG, "Recording " + recording.getRecordingId() + " can not be updated - not found");
                            deleteRecordingFile(recording);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error while updating recording data", e);
                    }
                }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
