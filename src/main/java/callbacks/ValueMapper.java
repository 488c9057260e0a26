package callbacks;

import base.Callback;

/**
 * Callback interface for mapping a single value to another value.
 *
 * @param <T> the type of the input value
 * @param <R> the type of the mapped result
 */
public interface ValueMapper<T, R> extends Callback {
    /**
     * Applies this mapper to the given input value and returns the mapped result.
     *
     * @param input the value to be mapped
     * @return the mapped result
     */
    R apply(T input);
}
