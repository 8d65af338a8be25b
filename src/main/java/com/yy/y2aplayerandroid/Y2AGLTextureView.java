/*
 * Hosts a GLThread inside a TextureView: the view's own SurfaceTexture callbacks are passed on to
 * the thread, and events queued before the thread exists wait in a list. queueEvent,
 * createGLThread and onDetachedFromWindow all take the list's lock to read or change mGLThread.
 * Each event therefore lands either in the list before the list is moved over, or straight in the
 * thread, and call order is kept. The last surface and size reported are stored so that a thread
 * created later starts with them.
 */
package com.yy.y2aplayerandroid;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.yy.y2aplayerandroid.gles.GLThread;
import com.yy.y2aplayerandroid.gles.GLViewRenderer;

import java.util.ArrayList;

/**
 * TextureView that renders through a GLThread. Events queued before the thread exists are handed
 * to it, in order, when it is created.
 */
public abstract class Y2AGLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    protected GLThread mGLThread;
    private GLViewRenderer mRenderer;
    /**
     * Its monitor also guards every change of mGLThread.
     */
    private final ArrayList<Runnable> mPendingEvents = new ArrayList<>();
    private SurfaceTexture mSurface;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public Y2AGLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public Y2AGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public Y2AGLTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    public void setRenderer(GLViewRenderer renderer) {
        mRenderer = renderer;
    }

    public void queueEvent(Runnable event) {
        synchronized (mPendingEvents) {
            if (mGLThread != null) {
                mGLThread.queueEvent(event);
            } else {
                mPendingEvents.add(event);
            }
        }
    }

    protected void createGLThread() {
        synchronized (mPendingEvents) {
            // mSurface may still be null here; the thread then waits until surfaceCreated hands
            // one in.
            mGLThread = new GLThread(mRenderer, getRenderMode(), mSurface, mSurfaceWidth, mSurfaceHeight);
            for (Runnable event : mPendingEvents) {
                mGLThread.queueEvent(event);
            }
            mPendingEvents.clear();
        }
        // Started outside the lock; events queued meanwhile go to the thread's own queue, which
        // accepts them before the thread runs.
        mGLThread.start();
    }

    protected abstract int getRenderMode();

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = surface;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mGLThread != null) {
            mGLThread.surfaceCreated(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mGLThread != null) {
            mGLThread.onWindowResize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurface = null;
        if (mGLThread != null) {
            mGLThread.surfaceDestroyed();
        }
        // When a thread exists, surfaceDestroyed has already waited for the EGL surface to go.
        // Returning true, which lets the framework release the SurfaceTexture, therefore comes
        // after EGL stops using it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GLThread glThread;
        synchronized (mPendingEvents) {
            glThread = mGLThread;
            // Cleared under the lock so later queueEvent calls go to the list; the join happens
            // outside the lock so those calls are not blocked meanwhile.
            mGLThread = null;
        }
        if (glThread != null) {
            glThread.requestExitAndWait();
        }
    }
}
