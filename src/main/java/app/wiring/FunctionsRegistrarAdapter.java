package app.wiring;

import com.google.firebase.functions.FunctionsRegistrar;

/**
 * first and second mean different things per interface. For e() they are two c9.y_2 handed to
 * FunctionsRegistrar. For accept() they are the event and data forwarded to the listener.
 */
public final class FunctionsRegistrarAdapter implements c9.e_2, q1.j_2 {
  public final Object first;
  public final Object second;

  public FunctionsRegistrarAdapter(final Object first, final Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public Object e(final c9.z_2 container) {
    return FunctionsRegistrar.a(((c9.y_2)this.first), ((c9.y_2)this.second), container);
  }

  @Override
  public void accept(final Object listener) {
    androidx.media3.exoplayer.source.j_2.a_2 event = (androidx.media3.exoplayer.source.j_2.a_2)this.first;
    k2.m_2 data = (k2.m_2)this.second;
    ((androidx.media3.exoplayer.source.j_2)listener).I(event.a, event.b, data);
  }
}
