/*
 * Subclass of ArrayMapBase that passes the value 10 to its superclass constructor.
 */
package com.google.android.gms.internal.base;

import q.ArrayMapBase;

public final class zam extends ArrayMapBase {

  public zam() {
    super(10);
  }
}
