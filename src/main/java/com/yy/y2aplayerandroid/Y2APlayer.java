/*
 * Plays a natively decoded animation inside a transparent GL texture view, bridging UI-thread
 * calls to a native player identified by a long handle. Public methods only capture their
 * arguments and queue a runnable, and the matching do* method later calls native code with
 * mNativeID. Results go back to the listener by posting to the main looper. load must come before
 * play, and each load destroys the previous handle; onDrawFrame renders, stops the player when
 * native code reports it finished, sleeps to hold the frame rate and periodically triggers native
 * resource recycling.
 */
package com.yy.y2aplayerandroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.yy.y2aplayerandroid.gles.GLViewRenderer;

public class Y2APlayer extends Y2AGLTextureView implements GLViewRenderer {
	public interface Y2APlayerListener {
		void onLoaded(int errorCode);
		void onPlayed(int errorCode);
		void onStopped();
        void onDestroyed();
    }

    private static final String TAG = Y2APlayer.class.getSimpleName();

    private Y2APlayerListener mListener = null;
    /**
     * Native player handle returned by nativeLoad; 0 means nothing is loaded, and the do* methods
     * pass it to native code whether or not it is 0.
     */
    private long mNativeID = 0;
    /**
     * True only between a nativePlay that returned 0 and the next stop, so the finish check in
     * onDrawFrame and stop() tear down at most once per play.
     */
    private boolean mIsPlaying = false;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Aspect-fit area of the animation in view pixels, centred in the view and rebuilt in place by
     * updateViewRect.
     */
    private Rect mVisiableRect = new Rect();

    /**
     * 0 means no timestamp has been recorded yet; see resourceRecycle.
     */
    protected long mLastRecycleTime = 0;
    protected final static int sRecyclePeriod = 1000; // ms
    private Point mAnimSizer = new Point(0, 0);

    /**
     * Target milliseconds per frame, 1000 / fps of the loaded animation; 0 until the first
     * successful load.
     */
    protected int mDurationTime = 0;
    private long mSleepTime = 0;
    private long mFrameTime = 0;
    private long mLastTime = 0;
    /**
     * Sleep used when the frame budget is 0 or 1 ms; sMiniSleepTick is the sleep used when
     * rendering overran the budget.
     */
    protected final static int sEventTick = 33;
    protected final static int sMiniSleepTick = 16;

    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    /**
     * Listener callbacks are posted here so they run on the main thread rather than the render
     * thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Y2APlayer(Context context) {
        super(context);
        initAttributes();
    }

    public Y2APlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes();
    }

    public Y2APlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes();
    }

    /**
     * Returns the live Rect that updateViewRect rewrites, not a copy.
     */
    public Rect getVisableRect() {
        return mVisiableRect;
    }

	public void setListener(Y2APlayerListener listener) {
        mListener = listener;
    }

    /**
     * Only drops the listener: callbacks already posted read mListener when they run and so do
     * nothing, while the native handle stays loaded.
     */
    public void close() {
        mListener = null;
    }

    public void load(final String filename) {
        Y2ALoggers.i(TAG, "a2m load filename:" + filename);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doLoad(filename);
            }
        });
    }

    /**
     * speed and loopCount reach nativePlay unchanged; the listener learns the result through
     * onPlayed.
     */
    public void play(final float speed, final int loopCount) {
        Y2ALoggers.i(TAG, "a2m play");
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doPlay(new PlayParams(speed, loopCount));
            }
        });
    }


    public void pause(final boolean isPause) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doPause(isPause ? 1 : 0);
            }
        });
    }

    /**
     * The flag is checked and cleared on the GL thread in queue order, so a stop() right after
     * play() still stops, and a second stop() does nothing.
     */
    public void stop() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if(mIsPlaying) {
                    doStop();
                    mIsPlaying = false;
                }
            }
        });
    }

    /**
     * A bottom margin is sent as a y offset with zero x offset, the int widening to float.
     */
    public void setBottomMargin(final int margin) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doSetOffset(new OffsetParams(0, margin));
            }
        });
    }

    public void setOffset(final float xValue, final float yValue) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doSetOffset(new OffsetParams(xValue, yValue));
            }
        });
    }

    /**
     * Runnables run in queue order, so a call made after load() applies to the handle that load
     * creates.
     */
    public void setImageForSptire(final String key, final String path) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doSetImageForSprite(new ImageSpriteParams(key, path));
            }
        });
    }

    public void clearImageForSprite(final String key) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doClearImageSprite(key);
            }
        });
    }

    public void setTextForSprite(final String key, final String ttfFilePath, final  String text, final int fontSize,
                                 final float red, final float green, final float blue, final float alpha) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doSetTextForSprite(new TextSpriteParams(key, ttfFilePath, text, fontSize, red, green,
                        blue, alpha));
            }
        });

    }

    public void clearTextForSprite(final String key) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doClearTextSprite(key);
            }
        });
    }

    /**
     * The boolean travels as 1 or 0 and is turned back into a boolean in doSetFlipX.
     */
    public void setFlipX(final boolean isFlip) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doSetFlipX(isFlip ? 1 : 0);
            }
        });
    }

    public void setFlipY(final boolean isFlip) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                doSetFlipY(isFlip ? 1 : 0);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // The GL thread is created only on the first available surface; later surfaces reuse it.
        if (mGLThread == null) {
            createGLThread();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        super.onSurfaceTextureDestroyed(surface);
        // Returning true tells the TextureView that the SurfaceTexture may be released once this
        // returns.
        return true;
    }

    @Override
    protected int getRenderMode() {
        return mRenderMode;
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // The view size is kept so doLoad can fit a later-loaded animation without waiting for
        // another size change.
        mWidth = width;
        mHeight = height;

        GLES20.glViewport(0, 0, width, height);
        nativeResize(width, height, mNativeID);
        updateViewRect();
    }

    @Override
    public void onDrawFrame() {
        // mFrameTime holds the frame's start time here and becomes its elapsed render time below.
        mFrameTime = System.currentTimeMillis();

        // The colour buffer is cleared to fully transparent every frame with alpha blending on, so
        // the view shows through wherever the animation draws nothing.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // With nothing loaded the frame stays cleared and returns without sleeping or recycling.
        if(mNativeID == 0)
            return;

        nativeRender(mNativeID);

        // the animation has finished playing
        if(nativeIsStopped(mNativeID) && mIsPlaying) {
            // Once native code reports the end while playing, the handle is destroyed and the
            // listener told; later frames then take the early return above.
            doStop();
            mIsPlaying = false;
            return;
        }

        mLastTime = System.currentTimeMillis();
        mFrameTime = mLastTime - mFrameTime;
        // Example: at 25 fps the budget is 40 ms, so a 12 ms render sleeps 28 ms and a 50 ms
        // render sleeps 16 ms; a 1 ms budget with a 1 ms render sleeps 33 ms.
        if(mDurationTime > mFrameTime) {
            mSleepTime = mDurationTime - mFrameTime;
        } else if(mDurationTime <= 1) {
            mSleepTime = sEventTick;
        } else {
            mSleepTime = sMiniSleepTick;
        }

        try {
            Thread.sleep(mSleepTime);
        } catch (InterruptedException e) {
            resourceRecycle(mLastTime);
            return;
        }

        resourceRecycle(mLastTime);
    }

    /**
     * Destroys the native handle and, if one was loaded, posts onStopped and onDestroyed.
     */
    @Override
    public void onCleanup() {
        doStop();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * The first call only stores the time; after that nativeResourceRecycle runs at most once per
     * sRecyclePeriod. Example: 5000 stores, 5600 does nothing, 6010 recycles and stores 6010.
     */
    protected void resourceRecycle(long currentMS) {
        if(mLastRecycleTime != 0) {
            if (currentMS - mLastRecycleTime >= sRecyclePeriod) {
                nativeResourceRecycle();
                mLastRecycleTime = currentMS;
            }
        } else {
            mLastRecycleTime = currentMS;
        }
    }

    protected void initAttributes() {
        // Each constructor resets the shared Y2ALog threshold to DEBUG for every Y2ALog caller.
        Y2ALog.setLevel(Log.DEBUG);
        setOpaque(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        setRenderer(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setVisibility(INVISIBLE);
        }
    }

    protected void doLoad(String filename) {
        // Any previous handle is destroyed first, so a failed load leaves nothing loaded.
        clearNativeResources();
        mNativeID = 0;
        long start = System.currentTimeMillis();
        mNativeID = nativeLoad(filename, mNativeID);
        if(mNativeID != 0) {
            // Integer division: 30 fps gives 33 ms and 60 gives 16; nativeGetFPS must not return 0
            // here, since dividing by it would throw ArithmeticException.
            mDurationTime = 1000 / nativeGetFPS(mNativeID);
        }

        final int errorCode = mNativeID == 0 ? -1 : 0;
        if(errorCode == 0) {
            // On success the new animation is fitted to the size stored by onSurfaceChanged; if no
            // size has arrived yet these are 0, and onSurfaceChanged repeats the same steps when
            // it runs.
            updateViewRect();
            nativeResize(mWidth, mHeight, mNativeID);
            GLES20.glViewport(0, 0, mWidth, mHeight);
        }

        // errorCode is captured as a final so the callback reports this load even if mNativeID
        // changes before it runs.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null) {
                    mListener.onLoaded(errorCode);
                }
            }
        });

        Y2ALoggers.i(TAG, String.format("xlb load time %d ms, mNativeID %d", System.currentTimeMillis() - start, mNativeID));
    }

    protected void doPlay(final PlayParams playParams) {
        // The result is posted before mIsPlaying is set, but the post only runs later on the main
        // thread; only a 0 result marks the player as playing.
        final int errorCode = nativePlay(playParams.mSpeed, playParams.mLoopCount, mNativeID);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null) {
                    mListener.onPlayed(errorCode);
                }
            }
        });
        if(errorCode == 0) {
            mIsPlaying = true;
        }
        Y2ALoggers.i(TAG, String.format("xlb play errorCode %d", errorCode));
    }

    protected void doPause(int isPause) {
        nativePause(isPause == 1, mNativeID);
    }

    protected void clearNativeResources() {
        // Repeated calls do nothing once the handle is 0.
        if(mNativeID != 0) {
            nativeDestroy(mNativeID);
            mNativeID = 0;
        }
    }

    protected void doStop() {
        if(mNativeID != 0) {
            clearNativeResources();
            // onStopped then onDestroyed are delivered together on the main thread, using
            // whichever listener is set when the post runs.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onStopped();
                        mListener.onDestroyed();
                    }
                }
            });
            mNativeID = 0;
        }
    }

    protected void doSetOffset(OffsetParams params) {
        nativeSetOffset(params.mOffsetX, params.mOffsetY, mNativeID);
    }

    protected void doSetImageForSprite(ImageSpriteParams params) {
        nativeSetImageForSprite(params.mImageKey, params.mImagePath, mNativeID);
    }

    protected void doClearImageSprite(String key) {
        nativeClearImageForSprite(key, mNativeID);
    }

    protected void doSetTextForSprite(TextSpriteParams params) {
        nativeSetTextForSprite(params.mImageKey, params.mTtfFilePath, params.mText, params.mFontSize, params.mRed,
                params.mGreen, params.mBlue, params.mAlpha, mNativeID);
    }

    protected void doClearTextSprite(String key) {
        nativeClearTextForSprite(key, mNativeID);
    }

    protected void doSetFlipX(int isFlip) {
        nativeSetFLipX(isFlip == 1, mNativeID);
    }

    protected void doSetFlipY(int isFlip) {
        nativeSetFLipY(isFlip == 1, mNativeID);
    }

    protected void updateViewRect() {
        // Width is packed in the high 32 bits and height in the low 32 bits.
        long sizer = nativeGetSize(mNativeID);
        int y2aWidth = (int)(sizer >> 32 & 0xffffffffL);
        int y2aHeight = (int)(sizer & 0xffffffffL);
        mAnimSizer.set(y2aWidth, y2aHeight);

        // Scales by the smaller ratio so the whole animation fits, then centres it; example: a
        // 1080x1920 view and a 540x540 animation give ratio 2, a 1080x1080 area, left 0 and top
        // (1920 - 1080) >> 1 = 420.
        float scaleRatio = Math.min((float)mWidth / y2aWidth, (float)mHeight / y2aHeight);
        int newWidth = (int)(scaleRatio * y2aWidth);
        int newHeight = (int)(scaleRatio * y2aHeight);

        int left = (mWidth - newWidth) >> 1;
        int top = (mHeight - newHeight) >> 1;

        mVisiableRect.set(left, top, left + newWidth, top + newHeight);
    }

    /**
     * Returns the live Point that updateViewRect updates, not a copy.
     */
    public Point getY2ASizer() {
        return mAnimSizer;
    }

    /**
     * Every native call except nativeResourceRecycle takes the player handle as its last argument.
     */
    private static native long nativeLoad(String filename, long nativeID);
    private static native int nativePlay(float speed, int loopCount, long nativeID);
    private static native void nativePause(boolean bPause, long nativeID);
    private static native void nativeStop(long nativeID);
    private static native void nativeResize(int width, int height, long nativeID);
    private static native void nativeRender(long nativeID);
    private static native int nativeGetFPS(long nativeID);
    private static native boolean nativeIsStopped(long nativeID);
    private static native long nativeGetSize(long nativeID);
    private static native void nativeSetImageForSprite(String key, String path, long nativeID);
    private static native void nativeClearImageForSprite(String key, long nativeID);
    private static native void nativeSetTextForSprite(String key, String ttfFilePath, String text, int fontSize,
                                                      float red, float green, float blue, float alpha,long nativeID);
    private static native void nativeClearTextForSprite(String key, long nativeID);
    private static native void nativeSetFLipX(boolean isFlip, long nativeID);
    private static native void nativeSetFLipY(boolean isFlip, long nativeID);
    private static native void nativeSetOffset(float xValue, float yValue, long nativeID);
    private static native void nativeResourceRecycle();
    private static native void nativeDestroy(long nativeID);

    /**
     * Carries the play arguments into the queued runnable.
     */
    public static class PlayParams {
        public float mSpeed;
        public int mLoopCount;

        public PlayParams(float speed, int loopCount) {
            mSpeed = speed;
            mLoopCount = loopCount;
        }
    }

    /**
     * Carries sprite text, font file, size and RGBA colour into the queued runnable unchanged.
     */
    public static class TextSpriteParams {
        public String mImageKey;
        public String mTtfFilePath;
        public String mText;
        public int mFontSize;
        public float mRed;
        public float mGreen;
        public float mBlue;
        public float mAlpha;

        public TextSpriteParams(String key, String ttfFilePath, String text, int fontSize,
                                float red, float green, float blue, float alpha) {
            mImageKey = key;
            mTtfFilePath = ttfFilePath;
            mText = text;
            mFontSize = fontSize;
            mRed = red;
            mGreen = green;
            mBlue = blue;
            mAlpha = alpha;
        }
    }

    public static class ImageSpriteParams {
        public String mImageKey;
        public String mImagePath;

        public ImageSpriteParams(String key, String path) {
            mImageKey = key;
            mImagePath = path;
        }
    }

    public static class OffsetParams {
        public float mOffsetX;
        public float mOffsetY;
        public OffsetParams(float xValue, float yValue) {
            mOffsetX = xValue;
            mOffsetY = yValue;
        }
    }

    static {
        // Loads the native library once when the class initializes, before any constructor or
        // native method here can run.
        System.loadLibrary("y2aplayer");
    }
}
