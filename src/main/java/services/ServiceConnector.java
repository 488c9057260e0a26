package services;

/**
 * Connects the app's services for the activity. No outside service has to be waited for, so it
 * reports ready as soon as it is created; it is connected while the activity is started.
 */
public class ServiceConnector {
    public boolean connected = false;

    public ServiceConnector(Runnable onReady) {
        // onReady runs inside the constructor, before the caller holds the new object.
        onReady.run();
    }

    public void onStart() {
        connected = true;
    }

    public void onStop() {
        connected = false;
    }

    public void destroy() {
        connected = false;
    }
}
