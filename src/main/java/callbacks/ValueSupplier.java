package callbacks;

import base.Callback;

/**
 * Callback interface for supplying a value without input parameters.
 *
 * @param <R> the type of value being supplied
 */
public interface ValueSupplier<R> extends Callback {
    /**
     * Returns the supplied value.
     *
     * @return the supplied value
     */
    R getValue();
}
