/*
 * Carries three values to a deferred listener call, with kind choosing the call. Kind 0 passes an
 * event's a and b fields and an exception to a DRM listener. Any other kind hands a track format
 * and a decoder evaluation to the b listener of an audio dispatcher.
 */
package app.callbacks;

import media.TrackFormat;

import playback.DecoderEvaluation;

public final class DrmEventRunnable implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  
  public DrmEventRunnable(
      Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }
  
  @Override
  public final void run() {
    switch (kind) {
    case 0: {
      androidx.media3.exoplayer.drm.a_2.a_3 eventInfo = (androidx.media3.exoplayer.drm.a_2.a_3) first;
      // In kind 0 the constructor's third value is the exception and its second is the listener,
      // unlike the order the names suggest.
      Exception exception = (Exception) third;
      androidx.media3.exoplayer.drm.a_2 listener = (androidx.media3.exoplayer.drm.a_2) second;
      listener.k0(eventInfo.a, eventInfo.b, exception);
      break;
    }
    default: {
      androidx.media3.exoplayer.audio.b_2.a_2 dispatcher = (androidx.media3.exoplayer.audio.b_2.a_2) first;
      TrackFormat format = (TrackFormat) second;
      DecoderEvaluation evaluation = (DecoderEvaluation) third;
      androidx.media3.exoplayer.audio.b_2 listener = dispatcher.b;
      listener.t(format, evaluation);
      break;
    }
    }
  }
}
