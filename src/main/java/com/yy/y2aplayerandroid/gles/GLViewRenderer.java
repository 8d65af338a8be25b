/*
 * Callbacks for surface creation, resizing, per-frame drawing and cleanup of GL rendering.
 */
package com.yy.y2aplayerandroid.gles;

public interface GLViewRenderer {
    public void onSurfaceCreated();
    public void onSurfaceChanged(int width, int height);
    public void onDrawFrame();
    public void onCleanup();
}
