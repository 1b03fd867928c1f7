/*
 * Single-method check whether something is currently available; implementations decide the
 * condition.
 */
package app.settings2;

public interface Availability {
	boolean isAvailable();
}
