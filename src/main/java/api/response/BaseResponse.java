/*
 * Shared status and message fields, of which only the message has a getter.
 */
package api.response;

public abstract class BaseResponse {
    private String status;
    private String msg;
    private String block_msg;

    public final String getMsg() { return msg; }
}
