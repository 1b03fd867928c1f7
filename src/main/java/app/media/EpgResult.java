package app.media;

import java.util.List;

/**
 * Programs loaded for a channel, with the status code of the load.
 */
public class EpgResult {
    public final int status;
    public final List programs;

    public EpgResult(int status, List programs) {
        this.status = status;
        this.programs = programs;
    }
}
