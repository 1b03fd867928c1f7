package app.recording;

import java.util.List;

/**
 * Same type capture as ReadRecordingListType, used for writing.
 */
class WriteRecordingListType extends ab.a_2<List<Recording>> {
    public WriteRecordingListType() {}
}
