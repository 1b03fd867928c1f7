/*
 * Lazy sequence that can also build a sequence skipping further elements.
 */
package app.sourcefactory;

public interface DroppingSequence<T> extends LazySequence<T> {
    LazySequence<T> drop(int n);
}
