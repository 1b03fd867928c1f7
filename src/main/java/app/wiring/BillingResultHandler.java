/*
 * Resets the playback state of the LivePlayer held as activity whenever a result arrives: the
 * subscription id is cleared, clock value and update time go to 0, and status becomes 2.
 */
package app.wiring;

import android.content.Intent;
import android.os.Bundle;


import app.epg2.ResultCallback;
import app.playback.LivePlayer;
import app.playback.PlaybackController;

public final class BillingResultHandler implements ResultCallback {
  public final Object activity;

  public BillingResultHandler(final Object activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onResult(final Object value) {
    Boolean done = (Boolean)value;
    PlaybackController player = (LivePlayer)this.activity;
    player.subscriptionId = null;
    player.clockValue = 0L;
    player.clockUpdateTime = 0L;
    player.status = 2;
  }
}
