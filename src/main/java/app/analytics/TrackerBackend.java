package app.analytics;

// Receives tracker events and user properties
public interface TrackerBackend {
    /**
     * Called by init right after the tracker is created.
     */
    void start();
    void logEvent(final String event);
    void setUserProperty(final String property);
}
