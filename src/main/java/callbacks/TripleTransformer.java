package callbacks;

import base.Callback;

/**
 * Callback interface for transforming three input values into a single result.
 *
 * @param <T> the type of the first input value
 * @param <U> the type of the second input value
 * @param <V> the type of the third input value
 * @param <R> the type of the transformed result
 */
public interface TripleTransformer<T, U, V, R> extends Callback {

    /**
     * Applies this transformer to the three given input values and returns the transformed result.
     *
     * @param first  the first value to transform
     * @param second the second value to transform
     * @param third  the third value to transform
     * @return the transformed result
     */
    R transform(T first, U second, V third);
}
