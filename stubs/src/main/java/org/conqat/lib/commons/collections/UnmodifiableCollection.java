// Stand-in for a collection class of the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.commons.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** A read-only view of a collection. */
public class UnmodifiableCollection<E> extends AbstractCollection<E> {
    private final Collection<E> collection;

    public UnmodifiableCollection(Collection<E> collection) {
        this.collection = collection;
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableCollection(collection).iterator();
    }

    @Override
    public int size() {
        return collection.size();
    }
}
