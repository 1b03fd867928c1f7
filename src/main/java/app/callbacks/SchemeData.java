/*
 * Holds a UUID with an associated byte array as CryptoSettings, and computes a device-model flag
 * once when the class loads.
 */
package app.callbacks;

import android.os.Build;

import crypto.CryptoSettings;

import java.util.UUID;

public final class SchemeData implements CryptoSettings {

  // Whether the device is an Amazon AFTM or AFTB model.
  public static final boolean is_static;

  static {
    boolean onFireTv;
    // Comparing from the literals means a null manufacturer or model yields false rather than
    // throwing.
    if ("Amazon".equals(Build.MANUFACTURER)) {
      String model = Build.MODEL;
      onFireTv = "AFTM".equals(model) || "AFTB".equals(model);
    } else {
      onFireTv = false;
    }
    is_static = onFireTv;
  }

  public final UUID uuid;
  public final byte[] field;
  public SchemeData(UUID uuid, byte[] field) {
    this.uuid = uuid;
    this.field = field;
  }
}
