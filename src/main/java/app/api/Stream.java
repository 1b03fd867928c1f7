/*
 * Joins the Consumer and Observable contracts under one type and adds a reset operation.
 */
package app.api;

import observable.Observable;

public interface Stream<D, T, O> extends Consumer<O>, Observable<D, T, O> {
	public void reset();
}
