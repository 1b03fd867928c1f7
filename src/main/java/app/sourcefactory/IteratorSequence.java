/*
 * Adapts an already created iterator to LazySequence; every iterator() call returns that same
 * stored iterator, so a second traversal continues where the first stopped.
 */
package app.sourcefactory;

import java.util.Iterator;

public final class IteratorSequence implements LazySequence<Object> {

    public final Iterator iterator;

    public IteratorSequence(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override // app.sourcefactory.LazySequence
    public final Iterator<Object> iterator() {
        return this.iterator;
    }
}
