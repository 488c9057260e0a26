/*
 * Empty interface whose only content is what base.Callback already declares.
 */
package callbacks;

import base.Callback;

public interface RetryCallback extends Callback {
}
