package app.recording;

import java.util.List;

/**
 * Subclassing keeps List<Recording> in the generic superclass, where it stays readable at run
 * time.
 */
class ReadRecordingListType extends ab.a_2<List<Recording>> {
    public ReadRecordingListType() {}
}
