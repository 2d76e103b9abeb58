/*
 * Maps each distinct value to the position where it was first added, using a list for
 * index-to-value lookup and a HashMap for value-to-index lookup, which indexOrAdd grows together.
 * Lookups by a missing index or value throw rather than return a sentinel.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Assigns stable, sequential indices to distinct objects.
 */
public class ObjectIndex<T> {

    private final List<T> items;
    private final Map<T, Integer> indices;

    public ObjectIndex() {
        this.items = new ArrayList<>();
        this.indices = new HashMap<>();
    }

    /**
     * Equal values share one index: adding a, b, a returns 0, 1, 0. Synchronized so the list and
     * map are updated as one step.
     */
    public synchronized int indexOrAdd(T item) {
        Integer index = this.indices.get(item);
        if (index == null) {
            index = this.items.size();
            this.items.add(item);
            this.indices.put(item, index);
        }
        return index;
    }

    public T valueAt(int index) {
        if (index < 0 || index >= this.items.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.items.size());
        }
        return this.items.get(index);
    }

    public int indexOf(T value) {
        Integer v = this.indices.get(value);
        if (v == null) {
            throw new NullPointerException("Object " + value + " not found in index");
        }
        return v;
    }

    /**
     * Empty strings from toString are dropped before joining, so values x, empty, y with "," give
     * x,y rather than x,,y.
     */
    public String join(int[] indices, String delimiter) {
        Object[] objects = new Object[indices.length];
        for (int i = 0; i < indices.length; i++) {
            objects[i] = this.valueAt(indices[i]);
        }
        return Arrays.stream(objects)
                .map(Object::toString)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(delimiter));
    }

    /**
     * Stops with NullPointerException from indexOf at the first object not in the index.
     */
    public int[] indicesOf(T[] objects) {
        int[] indices = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            indices[i] = this.indexOf(objects[i]);
        }
        return indices;
    }

    public int size() {
        return this.items.size();
    }

}
