package nativelibs;

/**
 * Prepares native code before the game's libraries are loaded and releases it on teardown. The
 * engine's libraries need nothing loaded ahead of them, so it only records the state.
 */
public class NativeLoader {
    public boolean loaded = false;

    public void load() {
        // Only records state, so repeated calls leave the same flag.
        loaded = true;
    }

    public void release() {
        loaded = false;
    }
}
