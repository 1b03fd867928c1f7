/*
 * Holds a subtitle download reply; only the file name and link are exposed, while the quota and
 * reset fields are stored but never read by this class.
 */
package api.subtitles;

public class DownloadResult {
    private String file_name;
    private String link;

    private String message;
    private Integer remaining;
    private Integer requests;
    private String reset_time;
    private String reset_time_utc;
    private Long ts;
    private Integer uid;
    private String uk;

    public final String getFileName() {
        return file_name;
    }

    public final String getLink() {
        return link;
    }
}
