package app.dependency;

import app.epg.ProgramGuideManager;

import se.quanotec.sparkle.epg.EpgChannelAdapter;

/**
 * The guide's channel update, kind 1 of the merged app.dependency.ActionRunnable (whose kind 2,
 * the Stalker cache load, is StalkerCacheLoadRunnable, and whose other kinds are library code).
 */
public final class ChannelUpdateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    
    public ChannelUpdateRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    
    @Override
    public final void run() {
        switch (kind) {
            case 1:
                EpgChannelAdapter adapter1 = (EpgChannelAdapter) target;
                ProgramGuideManager data1 = (ProgramGuideManager) argument;

                adapter1.onChannelUpdated(data1, null);
                break;
            default:
                break;
        }
    }
}
