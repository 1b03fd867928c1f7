/*
 * A result callback that ignores the boolean it receives.
 */
package app.epg;

public final class EmptyBooleanListener implements ProgramGuideManager.ResultCallback {
    @Override
    public final void onResult(final boolean aBoolean) {
    }
}
