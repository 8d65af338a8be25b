/*
 * Gives callers an IEglHelper while keeping the concrete EglHelper class hidden behind the
 * interface.
 */
package com.yy.y2aplayerandroid.gles;

public class EglHelperFactory {
    public static IEglHelper create(
            GLThread.EGLConfigChooser configChooser,
            GLThread.EGLContextFactory eglContextFactory,
            GLThread.EGLWindowSurfaceFactory eglWindowSurfaceFactory) {
        // All three factories pass through unchanged.
        return new EglHelper(configChooser, eglContextFactory, eglWindowSurfaceFactory);
    }
}
