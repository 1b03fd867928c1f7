/*
 * Runnable that, when run, sets the callback's item to state 3 through the callback's inner outer
 * object.
 */
package se.quanotec.sparkle.epg;

public final class SetStateThreeRunnable implements Runnable {
  public final ItemStateCallback target;

  public SetStateThreeRunnable(ItemStateCallback target) {
    this.target = target;
  }

  @Override
  public void run() {
    this.target.inner.outer.setState(this.target.item, 3);
  }
}
