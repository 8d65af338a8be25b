/*
 * Runs one render loop on its own thread: run creates the EGL setup with a context that shares
 * nothing, loops in guardedRun, then lets the renderer clean up and releases EGL. Other threads
 * reach it only through mLock: the public methods set fields and notify, and the loop wakes and
 * picks one piece of work per pass. The order is exit, then release of a replaced or removed
 * surface, then an EGL surface for a new one, then one queued event, then a frame when a surface
 * exists and a resize, a render request or continuous mode asks for it. surfaceDestroyed waits on
 * mEglWindow, which both the release branch and run's finally clear.
 */
package com.yy.y2aplayerandroid.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

/**
 * Render thread of a GL view. It owns the EGL setup, runs queued events in order and drives the
 * renderer: onSurfaceCreated, onSurfaceChanged, onDrawFrame, and onCleanup when asked to exit.
 */
public class GLThread extends Thread {
    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGLDisplay display);
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGLDisplay display, EGLConfig config, EGLContext shareContext);

        void destroyContext(EGLDisplay display, EGLContext context);
    }

    public interface EGLWindowSurfaceFactory {
        EGLSurface createWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow);

        void destroySurface(EGLDisplay display, EGLSurface surface);
    }

    /** An RGBA 8888 config for OpenGL ES 2. */
    public static class DefaultConfigChooser implements EGLConfigChooser {
        @Override
        public EGLConfig chooseConfig(EGLDisplay display) {
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one matching config; finding none is an error.
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
                throw new IllegalArgumentException("no RGBA 8888 EGLConfig for OpenGL ES 2");
            }
            return configs[0];
        }
    }

    /** An OpenGL ES 2 context that shares the given one. */
    public static class DefaultContextFactory implements EGLContextFactory {
        @Override
        public EGLContext createContext(EGLDisplay display, EGLConfig config, EGLContext shareContext) {
            // Client version 2 matches the ES 2 bit that the default config asks for.
            int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            return EGL14.eglCreateContext(display, config, shareContext, attribs, 0);
        }

        @Override
        public void destroyContext(EGLDisplay display, EGLContext context) {
            EGL14.eglDestroyContext(display, context);
        }
    }

    /** A window surface on the given SurfaceTexture. */
    public static class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow) {
            return EGL14.eglCreateWindowSurface(display, config, nativeWindow, new int[]{EGL14.EGL_NONE}, 0);
        }

        @Override
        public void destroySurface(EGLDisplay display, EGLSurface surface) {
            EGL14.eglDestroySurface(display, surface);
        }
    }

    private final Object mLock = new Object();
    private final GLViewRenderer mRenderer;
    private final int mRenderMode;
    // Guarded by mLock: the events, the surface handed in and the one the EGL surface is made for.
    private final ArrayList<Runnable> mEventQueue = new ArrayList<>();
    private Object mSurface;
    private Object mEglWindow;
    private int mWidth;
    private int mHeight;
    /**
     * Set by onWindowResize, and cleared when a frame passes the size to the renderer or a new EGL
     * surface is created.
     */
    private boolean mSizeChanged;
    /**
     * Set after a surface is created or an event runs, so a frame follows even when not rendering
     * continuously.
     */
    private boolean mRequestRender;
    private boolean mShouldExit;

    public GLThread(GLViewRenderer renderer, int renderMode, Object surface, int width, int height) {
        super("GLThread");
        mRenderer = renderer;
        mRenderMode = renderMode;
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void run() {
        IEglHelper eglHelper = EglHelperFactory.create(new DefaultConfigChooser(), new DefaultContextFactory(),
                new DefaultWindowSurfaceFactory());
        try {
            eglHelper.start(EglContextWrapper.EGL_NO_CONTEXT_WRAPPER);
            guardedRun(eglHelper);
            // Runs after the loop and before destroySurface and finish, while the EGL context
            // still exists.
            mRenderer.onCleanup();
            eglHelper.destroySurface();
            eglHelper.finish();
        } catch (InterruptedException e) {
            // Ends the thread.
        } finally {
            // Clearing mEglWindow in finally frees a surfaceDestroyed caller waiting on it, even
            // when run ends by an exception.
            synchronized (mLock) {
                mEglWindow = null;
                mLock.notifyAll();
            }
        }
    }

    /** Returns when the thread is asked to exit. */
    private void guardedRun(IEglHelper eglHelper) throws InterruptedException {
        boolean hasEglSurface = false;
        while (true) {
            Runnable event = null;
            Object create = null;
            boolean release = false;
            boolean sizeChanged = false;
            int width;
            int height;
            // Work is picked under mLock but done after the lock is released, so callers are never
            // blocked by a draw or an event.
            synchronized (mLock) {
                while (true) {
                    if (mShouldExit) {
                        return;
                    }
                    // Covers both a destroyed surface (null) and a new one; the release comes
                    // first, and the new surface is set up on a later pass.
                    if (mEglWindow != null && mSurface != mEglWindow) {
                        release = true;
                        break;
                    }
                    if (mSurface != null && mEglWindow == null) {
                        // Recording the surface before creating marks it as tried; the new EGL
                        // surface is sized just below, so a pending resize flag is dropped.
                        create = mEglWindow = mSurface;
                        mSizeChanged = false;
                        mRequestRender = true;
                        break;
                    }
                    // One event per pass, so exit and surface changes are checked again between
                    // events; events run whether or not an EGL surface exists.
                    if (!mEventQueue.isEmpty()) {
                        event = mEventQueue.remove(0);
                        mRequestRender = true;
                        break;
                    }
                    // In continuous mode this never waits while an EGL surface exists.
                    if (hasEglSurface && (mSizeChanged || mRequestRender
                            || mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                        sizeChanged = mSizeChanged;
                        mSizeChanged = false;
                        mRequestRender = false;
                        break;
                    }
                    mLock.wait();
                }
                // Width and height are read together under the lock so the renderer gets a
                // matching pair.
                width = mWidth;
                height = mHeight;
            }

            // Example: surfaceDestroyed sets mSurface to null, the check above sees mEglWindow
            // differ and picks release, and clearing mEglWindow here lets surfaceDestroyed return.
            if (release) {
                eglHelper.destroySurface();
                hasEglSurface = false;
                synchronized (mLock) {
                    mEglWindow = null;
                    mLock.notifyAll();
                }
            } else if (create != null) {
                // A surface that fails stays marked as tried, and the thread waits for another.
                hasEglSurface = eglHelper.createSurface(create);
                if (hasEglSurface) {
                    mRenderer.onSurfaceCreated();
                    mRenderer.onSurfaceChanged(width, height);
                }
            } else if (event != null) {
                // Runs outside mLock, so other threads can queue and notify while it runs.
                event.run();
            } else {
                // A resize after creation reaches onSurfaceChanged before the next frame is drawn.
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(width, height);
                }
                mRenderer.onDrawFrame();
                eglHelper.swap();
            }
        }
    }

    /** Runs the event on this thread, after the events queued before it. */
    public void queueEvent(Runnable event) {
        synchronized (mLock) {
            mEventQueue.add(event);
            mLock.notifyAll();
        }
    }

    public void surfaceCreated(Object surface, int width, int height) {
        synchronized (mLock) {
            mSurface = surface;
            mWidth = width;
            mHeight = height;
            mLock.notifyAll();
        }
    }

    public void onWindowResize(int width, int height) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            mLock.notifyAll();
        }
    }

    /** Releases the EGL surface and returns once it is gone. The thread stays for a new surface. */
    public void surfaceDestroyed() {
        synchronized (mLock) {
            mSurface = null;
            mLock.notifyAll();
            // Loops because notifyAll also wakes it for other changes; it returns at once if no
            // EGL surface is held.
            while (mEglWindow != null) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and returns without waiting for the release.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Has the thread clean up, release EGL and end, and waits for it. */
    public void requestExitAndWait() {
        synchronized (mLock) {
            mShouldExit = true;
            mLock.notifyAll();
        }
        // join comes after the lock is released, since the thread needs mLock to see mShouldExit,
        // and run's finally takes it again.
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
