/*
 * Declares an empty abstract class that has no members at all.
 */
package app.compat;

public abstract class PlaceholderO {}
