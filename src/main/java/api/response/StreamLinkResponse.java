/*
 * Only the command inside js is exposed; the top-level streamer, link, load and error fields have
 * no getters.
 */
package api.response;

public class StreamLinkResponse {
    private Integer streamer_id;
    private Integer link_id;
    private Integer load;
    private StreamLink js;
    private String error;

    public final StreamLink getPayload() { return js; }

    public static class StreamLink {
        private String id;
        private String cmd;

        public final String getCmd() { return cmd; }
    }
}
