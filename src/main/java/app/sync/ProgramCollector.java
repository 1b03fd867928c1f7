package app.sync;

import java.util.ArrayList;
import java.util.List;

import app.epg2.EpgSource;
import app.iptv.model.ChannelRef;
import app.iptv.model.Program;
import kotlin.Unit;

/**
 * Receives the programs loaded for a channel; errors are dropped.
 */
public interface ProgramCollector extends EpgSource.ProgramListener {
    Unit invoke(List<Program> programs);

    @Override
    default void onProgramsError(ChannelRef channel, String message) {
        // Do nothing
    }

    @Override
    default void onProgramsLoaded(ChannelRef channel, ArrayList programs) {
        if (programs != null) {
            invoke(programs);
        }
    }
}
