/*
 * Iterable view over an ElementSource: each iterator() call wraps the stored source in a new
 * ElementSourceIterator, cast through a raw Iterator to Iterator<Object>.
 */
package app.sourcefactory;

import elements.ElementSource;
import elements.ElementSourceIterator;
import java.util.Iterator;

public final class SourceIterable implements Iterable<Object> {

    public final ElementSource source;

    public SourceIterable(ElementSource source) {
        this.source = source;
    }

    @Override // java.lang.Iterable
    public final Iterator<Object> iterator() {
        return (Iterator<Object>) (Iterator) new ElementSourceIterator(this.source);
    }
}
