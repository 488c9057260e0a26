package app.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the game view's EGL context for the given client version and tracks it: ready once a
 * context exists, lost once the GL thread has destroyed it.
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory {
    public final int clientVersion;
    public boolean ready = false;
    public boolean contextLost = false;

    public ContextFactory(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isContextLost() {
        return this.contextLost;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // EGL_CONTEXT_CLIENT_VERSION
        int[] attributes = {0x3098, this.clientVersion, EGL10.EGL_NONE};
        // EGL_NO_CONTEXT as the share context, so this context shares no objects with another.
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
        // A failed create leaves ready false, so callers can tell it from a success.
        this.ready = context != null && context != EGL10.EGL_NO_CONTEXT;
        // A new context clears the lost flag left by an earlier destroy.
        this.contextLost = false;
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
        this.ready = false;
        // Stays set until the next createContext.
        this.contextLost = true;
    }
}
