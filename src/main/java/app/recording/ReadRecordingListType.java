/*
 * Captures the generic type List<Recording> so Gson can build it in RecordingStore.loadRecordings.
 */
package app.recording;

import java.util.List;

class ReadRecordingListType extends com.google.gson.reflect.TypeToken<List<Recording>> {
    public ReadRecordingListType() {}
}
