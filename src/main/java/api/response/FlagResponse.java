/*
 * Wraps a single boolean under js, which reads false when it was never set.
 */
package api.response;

public class FlagResponse {
    private boolean js;
    public final boolean getFlag() { return js; }
}
