/*
 * Sets up EGL14 in a fixed order, starting with start, since the display, config and context it
 * stores are used by every later call. Then come createSurface, and swap and setPresentationTime
 * on the current surface, and last destroySurface and finish. Fields hold the EGL_NO_* values when
 * nothing is held, so repeating destroySurface or finish does nothing.
 */
package com.yy.y2aplayerandroid.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * One EGL14 setup on the default display: a context from the given factories, then a window
 * surface that is made current, swapped and destroyed.
 */
public class EglHelper implements IEglHelper {
    private final GLThread.EGLConfigChooser mConfigChooser;
    private final GLThread.EGLContextFactory mEglContextFactory;
    private final GLThread.EGLWindowSurfaceFactory mEglWindowSurfaceFactory;

    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public EglHelper(GLThread.EGLConfigChooser configChooser, GLThread.EGLContextFactory eglContextFactory,
                     GLThread.EGLWindowSurfaceFactory eglWindowSurfaceFactory) {
        mConfigChooser = configChooser;
        mEglContextFactory = eglContextFactory;
        mEglWindowSurfaceFactory = eglWindowSurfaceFactory;
    }

    @Override
    public EglContextWrapper start(EglContextWrapper sharedEglContext) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to index 0 and the minor to index 1 of the same array.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        mEglConfig = mConfigChooser.chooseConfig(mEglDisplay);
        // With EGL_NO_CONTEXT_WRAPPER the new context shares nothing.
        mEglContext = mEglContextFactory.createContext(mEglDisplay, mEglConfig, sharedEglContext.getEglContext());
        return new EglContextWrapper(mEglContext);
    }

    @Override
    public boolean createSurface(Object nativeWindow) {
        mEglSurface = mEglWindowSurfaceFactory.createWindowSurface(mEglDisplay, mEglConfig, nativeWindow);
        // Both failure forms are stored as EGL_NO_SURFACE so that destroySurface skips them.
        if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
            mEglSurface = EGL14.EGL_NO_SURFACE;
            return false;
        }
        // If making current fails, the surface stays in the field, so destroySurface still frees
        // it.
        return EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    }

    @Override
    public int swap() {
        // EGL_SUCCESS when the swap works, otherwise the EGL error code.
        return EGL14.eglSwapBuffers(mEglDisplay, mEglSurface) ? EGL14.EGL_SUCCESS : EGL14.eglGetError();
    }

    @Override
    public void setPresentationTime(long nsecs) {
        // The time, in nanoseconds, applies to the frame of the next swap on this surface.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, nsecs);
    }

    @Override
    public void destroySurface() {
        if (mEglSurface != EGL14.EGL_NO_SURFACE) {
            // Surface and context are unbound first so the surface is not current when it is
            // destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            mEglWindowSurfaceFactory.destroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    @Override
    public void finish() {
        if (mEglContext != EGL14.EGL_NO_CONTEXT) {
            // The context goes before the display is terminated, since destroying it needs the
            // live display.
            mEglContextFactory.destroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL14.EGL_NO_CONTEXT;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(mEglDisplay);
            mEglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }
}
