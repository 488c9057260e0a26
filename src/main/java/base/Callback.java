package base;

/**
 * Supertype of every interface in the callbacks package; it declares no members.
 */
public interface Callback {
}
