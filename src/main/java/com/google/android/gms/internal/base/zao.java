/*
 * Registers a broadcast receiver for a filter and returns whatever registerReceiver returns: a
 * matching sticky Intent, or null. When zan.zaa() is true it calls the overload that takes a flags
 * argument. Otherwise it uses the two-argument overload.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import u.BaseHelper;

public final class zao extends BaseHelper {

  /**
   * Registers a receiver, passing RECEIVER_EXPORTED when zan.zaa() holds.
   */
  @Deprecated
  public static Intent zaa(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
    if (zan.zaa()) {
      int flag = zan.zaa() ? Context.RECEIVER_EXPORTED : 0;
      return context.registerReceiver(broadcastReceiver, intentFilter, flag);
    } else {
      return context.registerReceiver(broadcastReceiver, intentFilter);
    }
  }
}
