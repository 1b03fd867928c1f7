package ts;

/**
 * Options of the TS extractor used by the player (SubtitleExtractorFactory.tsOptions). Writers
 * hold the object's lock.
 */
public final class TsOptions {
    public static final int DEFAULT_TIMESTAMP_SEARCH_BYTES = 600 * 188;

    public int timestampSearchBytes = DEFAULT_TIMESTAMP_SEARCH_BYTES;
    public long startTimeMs = -9223372036854775807L;
}
