// Replaces the support library's ArraySet (android.support.v4.util): a small set kept in an array list.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item) {
        // A set: an item already held is not added twice.
        return !items.contains(item) && items.add(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    // The list's iterator also gives AbstractSet its remove().
    @Override
    public Iterator<E> iterator() {
        // Insertion order, unlike the library's order by hash code.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
