package com.yy.y2aplayerandroid.gles;

import android.opengl.EGL14;
import android.opengl.EGLContext;

/**
 * Holds an EGL14 context, so that one context can be handed on to share with another.
 */
public class EglContextWrapper {
    /** Stands for no context: a context started with it shares nothing. */
    public static final EglContextWrapper EGL_NO_CONTEXT_WRAPPER = new EglContextWrapper(EGL14.EGL_NO_CONTEXT);

    private final EGLContext mEglContext;

    public EglContextWrapper(EGLContext eglContext) {
        mEglContext = eglContext;
    }

    public EGLContext getEglContext() {
        return mEglContext;
    }
}
