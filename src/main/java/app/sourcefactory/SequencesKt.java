/*
 * Terminal operations on LazySequence: both methods pull every element from a single iterator.
 * joinToString concatenates elements, writing the separator only between them, so one element
 * gives no separator and an empty sequence gives an empty string. toList picks the result
 * container by element count.
 */
package app.sourcefactory;

import checks.NullChecks;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import listutil.ListFactory;
import lists.NoItemsList;
import strings.ClassIdResolver;

public final class SequencesKt extends ChannelKindBase {

    public static String joinToString(LazySequence sequence, String separator) {

        NullChecks.checkParameter(sequence, "<this>");
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int count = 0;
        for (Iterator iterator = sequence.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            count++;
            if (count > 1) {
                sb.append((CharSequence) separator);
            }
            // How each element is turned into text is left to ClassIdResolver.appendElement.
            ClassIdResolver.appendElement(sb, obj, null);
        }
        sb.append((CharSequence) "");
        return sb.toString();
    }

    public static List toList(LazySequence sequence) {
        Iterator iterator = sequence.iterator();
        // An empty sequence returns the shared NoItemsList.INSTANCE and a single element goes to
        // ListFactory.singleItemList; only two or more elements produce a fresh ArrayList.
        if (!iterator.hasNext()) {
            return NoItemsList.INSTANCE;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            List single = ListFactory.singleItemList(next);
            return single;
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        return arrayList;
    }


}
