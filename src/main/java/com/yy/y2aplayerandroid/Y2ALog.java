/*
 * Filters log lines by a shared priority threshold and forwards them to Y2ALoggers, both for Java
 * callers and for native code that hands over UTF-8 tag and message buffers. setLevel updates the
 * threshold on the Java side and passes the same value to native code, and every output path here
 * compares against it before writing.
 */
package com.yy.y2aplayerandroid;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.atomic.AtomicInteger;

public class Y2ALog {

    private static final String TAG = Y2ALog.class.getSimpleName();

    /**
     * Threshold in android.util.Log priorities: a line is written only when its priority is at
     * least this value, so with WARN (5) debug (3) and info (4) are dropped while warn and error
     * pass.
     */
    private static AtomicInteger mLogLevel = new AtomicInteger(Log.DEBUG);

    private static Charset mCharset = Charset.forName("UTF-8");

    private static CharsetDecoder mDecoder = mCharset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    private void Y2ALog() {

    }


    /**
     * Any int is accepted; a value above Log.ERROR, such as Log.ASSERT (7), makes every check here
     * fail, so nothing is written.
     */
    public static void setLevel(int logLevel) {
        mLogLevel.set(logLevel);
        nativeSetLevel(logLevel);
    }

    /**
     * The obj argument is ignored; the Object overloads always log under this class's simple name.
     */
    public static void debug(Object obj, String message) {
        if(mLogLevel.get() <= Log.DEBUG)
            Y2ALoggers.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        if(mLogLevel.get() <= Log.DEBUG)
            Y2ALoggers.d(tag, message);
    }

    public static void info(Object obj, String message) {
        if(mLogLevel.get() <= Log.INFO)
            Y2ALoggers.i(TAG, message);
    }

    public static void info(String tag, String message) {
        if(mLogLevel.get() <= Log.INFO)
            Y2ALoggers.i(tag, message);
    }

    public static void warn(Object obj, String message) {
        if(mLogLevel.get() <= Log.WARN)
            Y2ALoggers.w(TAG, message);
    }

    public static void warn(String tag, String message) {
        if(mLogLevel.get() <= Log.WARN)
            Y2ALoggers.w(tag, message);
    }

    public static void error(Object obj, String message) {
        if(mLogLevel.get() <= Log.ERROR)
            Y2ALoggers.e(TAG, message);
    }

    public static void error(String tag, String message) {
        if(mLogLevel.get() <= Log.ERROR)
            Y2ALoggers.e(tag, message);
    }


    /** called from jni, on any thread: the shared decoder is used by one call at a time. */
    private static synchronized void yylog(int level, ByteBuffer tag, ByteBuffer message) {
        try {

            // Both buffers are decoded before the level check. Malformed UTF-8 is replaced, so the
            // line is still written.
            String log_tag = mDecoder.decode(tag).toString();
            String log_message = mDecoder.decode(message).toString();

            if (mLogLevel.get() <= level) {
                switch (level) {
                    // VERBOSE lines are forwarded through the info call.
                    case Log.VERBOSE:
                        Y2ALoggers.i(log_tag, log_message);
                        break;
                    case Log.DEBUG:
                        Y2ALoggers.d(log_tag, log_message);
                        break;
                    case Log.INFO:
                        Y2ALoggers.i(log_tag, log_message);
                        break;
                    case Log.WARN:
                        Y2ALoggers.w(log_tag, log_message);
                        break;
                    case Log.ERROR:
                        Y2ALoggers.e(log_tag, log_message);
                        break;
                    // Levels outside VERBOSE to ERROR pass the threshold check but are dropped
                    // here.
                    default:
                }
            }
        } catch (CharacterCodingException e) {
            // With REPLACE set for both error actions this catch is not expected to run; if it
            // does, the stack trace goes to standard error and the line is dropped.
            e.printStackTrace();
        }
    }

    private static native void nativeSetLevel(int level);
}
