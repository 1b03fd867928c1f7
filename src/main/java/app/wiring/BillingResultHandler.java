package app.wiring;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.play_billing.g0_2;

import k8.b0_2;

import app.epg2.ResultCallback;
import app.playback.LivePlayer;
import app.playback.PlaybackController;

/**
 * The type of activity depends on the caller: ProxyBillingActivityV2 for a(), b2.f_2 for get(),
 * LivePlayer for onResult().
 */
public final class BillingResultHandler implements androidx.activity.result.ActivityResultCallback, ba.b_2, ResultCallback {
  public final Object activity;

  public BillingResultHandler() {
    this.activity = new k8.n_2();
    ((k8.n_2)this.activity).s = new b0_2();
  }

  public BillingResultHandler(final Object activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void a(final Object arg) {
    ProxyBillingActivityV2 billingActivity = (ProxyBillingActivityV2)this.activity;
    androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult)arg;
    billingActivity.getClass();
    Intent data = result.t;
    int resultCode = result.s;
    Bundle extras = data == null ? null : data.getExtras();
    // -1 is Activity.RESULT_OK. Any other result code records error reason 134 and details in the
    // extras, creating a bundle if the intent had none.
    if(resultCode != -1) {
      if(extras == null) {
        extras = new Bundle();
      }

      g0_2.h("ProxyBillingActivityV2", "External offer flow finished with resultCode: " + resultCode);
      extras.putInt("INTERNAL_LOG_ERROR_REASON", 134);
      extras.putString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS", "External offer flow finished with error resultCode: " + resultCode);
    }

    // The billing response code is read from the returned intent whatever the result code was.
    int responseCode = g0_2.e(data, "ProxyBillingActivityV2").a;
    if(billingActivity.Q != null) {
      billingActivity.Q.send(responseCode, extras);
    }
    else {
      g0_2.h("ProxyBillingActivityV2", "External offer flow result receiver is null");
    }

    if(responseCode != 0) {
      g0_2.h("ProxyBillingActivityV2", "External offer flow finished with billing responseCode: " + responseCode);
    }

    // The activity finishes on every path, including when no receiver is set.
    billingActivity.finish();
  }

  @Override
  public Object get() {
    t8.h_2 options = (t8.h_2)((b2.f_2)this.activity).t;
    return options.g;
  }

  @Override
  public void onResult(final Object value) {
    // The value is ignored. Any result clears the subscription and clock and sets status to 2.
    Boolean done = (Boolean)value;
    PlaybackController player = (LivePlayer)this.activity;
    player.subscriptionId = null;
    player.clockValue = 0L;
    player.clockUpdateTime = 0L;
    player.status = 2;
  }
}
