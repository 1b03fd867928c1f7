/*
 * Wraps a single integer file id given at construction; the class itself never reads it back.
 */
package api.subtitles;

public class FileRef {
    @SuppressWarnings("FieldCanBeLocal")
    private final int file_id;

    public FileRef(int file_id) {
        this.file_id = file_id;
    }
}
