package callbacks;

import base.Callback;

/**
 * Callback interface for transforming four input values into a single result.
 *
 * @param <T> the type of the first input value
 * @param <U> the type of the second input value
 * @param <V> the type of the third input value
 * @param <W> the type of the fourth input value
 * @param <R> the type of the transformed result
 */
public interface QuadTransformer<T, U, V, W, R> extends Callback {

    /**
     * Applies this transformer to the four given input values and returns the transformed result.
     *
     * @param first  the first value to transform
     * @param second the second value to transform
     * @param third  the third value to transform
     * @param fourth the fourth value to transform
     * @return the transformed result
     */
    R transform(T first, U second, V third, W fourth);
}
