/*
 * Implements EpgSource.ProgramListener for one channel. A program load error triggers a logotype
 * update only when the registry has no logotype for the channel. Loaded programs go to
 * TvContentSyncThread.syncChannelPrograms with the flag set to false. The stored collaborators are
 * passed straight through to those static calls.
 */
package tasks;

import androidx.collection.SparseArrayCompat;
import app.epg2.EpgSource;
import app.iptv.model.Channel;
import app.iptv.model.ChannelRef;
import app.iptv.model.ChannelRegistry;
import app.catalog.provider.Channel.ChannelInfo;
import app.catalog.provider.TvRepository;

import java.util.ArrayList;
import java.util.HashMap;

import se.elvinix.tvlibrary.core.data.TvContentSyncThread;

/**
 * Handles the loaded programs and logotypes of a channel
 */
public final class ChannelSyncCallbackAlt implements EpgSource.ProgramListener {

    public final TvContentSyncThread database;

	public final ChannelRegistry channelRepo;
	
	/**
	 * Passed to updateChannelLogotype when a logotype is still missing.
	 */
	public final SparseArrayCompat listener;

	public final TvRepository programRepo;

	/**
	 * listenerV and listenerW reach syncChannelPrograms in that order.
	 */
	public final SparseArrayCompat listenerV;

	public final SparseArrayCompat listenerW;
    
    public ChannelSyncCallbackAlt(TvContentSyncThread database, ChannelRegistry channelRepo, SparseArrayCompat listener, ArrayList sourceChannels, TvRepository programRepo, SparseArrayCompat listenerV, SparseArrayCompat listenerW) {
        this.database = database;
		
        this.channelRepo = channelRepo;

        this.listener = listener;
		
		this.programRepo = programRepo;
		
		this.listenerV = listenerV;
		this.listenerW = listenerW;
    }

	@Override
	public final void onProgramsError(ChannelRef channel, String tag) {
		//
		// Skip channels that already have a logotype
		//
		
		Channel channelRecord = channelRepo.getChannel(channel.id);
		
		// A null record and a record with a null logotype both continue to the update below.
		if (channelRecord != null) {
			String logotype = channelRecord.getLogotype();
			
			if (logotype != null) {
				return;
			}
		}
		
		// The cast requires the ChannelRef to be a Channel.ChannelInfo, otherwise it throws
		// ClassCastException.
		TvContentSyncThread.updateChannelLogotype(database, (ChannelInfo) channel, tag, listener);
	}

	@Override
	public final void onProgramsLoaded(ChannelRef channel, ArrayList programs) {	
		new HashMap<>();
		// Passes false where ChannelSyncCallback passes true, and the cast throws
		// ClassCastException for any ref that is not a ChannelInfo.
		TvContentSyncThread.syncChannelPrograms(database, programRepo, (ChannelInfo) channel, programs, false, listenerV, listenerW);
	}

}
