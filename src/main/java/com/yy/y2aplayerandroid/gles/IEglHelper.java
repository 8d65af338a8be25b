/*
 * EGL lifecycle operations: start a context from a shared one, create and destroy window surfaces,
 * swap, finish.
 */
package com.yy.y2aplayerandroid.gles;

public interface IEglHelper {
    public EglContextWrapper start(EglContextWrapper sharedEglContext);

    public boolean createSurface(Object nativeWindow);

    public int swap();

    public void setPresentationTime(long nsecs);

    public void destroySurface();

    public void finish();
}
