/*
 * Callback contract that receives an integer event type and an untyped payload.
 */
package app.epg2;

public interface EventListener<T> {
    void onEvent(int eventType, Object data);
}
