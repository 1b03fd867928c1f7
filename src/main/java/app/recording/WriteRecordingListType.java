/*
 * Captures the generic type List<Recording> so Gson can write it in RecordingStore.saveRecordings.
 */
package app.recording;

import java.util.List;

class WriteRecordingListType extends com.google.gson.reflect.TypeToken<List<Recording>> {
    public WriteRecordingListType() {}
}
