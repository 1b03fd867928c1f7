/*
 * Holds a status code and a message; only the code is exposed, as a nullable Integer.
 */
package api.subtitles;

public class StatusResponse {
    public final Integer getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    private String message;
    private Integer status;
}
