/*
 * Abstract consumer that takes single elements through accept or a whole iterator through collect,
 * each with a ResumePoint.
 */
package app.sourcefactory;

import java.util.Iterator;
import suspension.ResumePoint;

public abstract class SequenceCollector<T> {

    public abstract void accept(Object t, ResumePoint continuation);

    public abstract Object collect(Iterator it, ResumePoint continuation);
}
