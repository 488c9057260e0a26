package callbacks;

import base.Callback;

/**
 * Callback interface for combining two values into a single result.
 *
 * @param <T> the type of the first input value
 * @param <U> the type of the second input value
 * @param <R> the type of the combined result
 */
public interface ValueCombiner<T, U, R> extends Callback {

    /**
     * Applies this combiner to the two given input values and returns the combined result.
     *
     * @param first  the first value to combine
     * @param second the second value to combine
     * @return the combined result
     */
    R combine(T first, U second);
}
