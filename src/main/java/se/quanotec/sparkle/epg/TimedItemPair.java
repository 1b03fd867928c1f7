/*
 * Immutable pair of an EpgController and a boxed timestamp that may be null.
 */
package se.quanotec.sparkle.epg;

public final class TimedItemPair {
  public final EpgController item;
  public final Long timestamp;

  public TimedItemPair(EpgController item, Long timestamp) {
    this.item = item;
    this.timestamp = timestamp;
  }

}
