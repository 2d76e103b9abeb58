package javolution.util.function;

import java.util.Iterator;

/**
 * Represents iterative processes; functional equivalent to {@code Iterator}.
 *
 * @param <E> the type of elements provided to the iteration.
 */
public interface Iteration<E> {

    /**
     * Performs iteration with the specified iterator.
     *
     * @param i the iterator over the iterations.
     */
    void run(Iterator<E> i);

    /** Sequential iteration. */
    public interface Sequential<E> extends Iteration<E> {
    }

    /** Mutable iteration. */
    public interface Mutable<E> extends Iteration<E> {
    }

}
