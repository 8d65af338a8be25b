/*
 * Runs Y2APlayer end to end under Robolectric, with this class as its listener. Each test shows
 * the view by calling its surface listener, then checks what the renderer logged under the
 * y2aplayer tag and which callbacks arrived. Callbacks are recorded only if they come on the main
 * Looper, and waitUntil and drain wait at most ten seconds, idling that Looper so that posted
 * callbacks can run. anim writes one-line animation files whose first two numbers come back as the
 * animation size. tearDown removes the view from its window so that each test's GL thread ends.
 */
package com.yy.y2aplayerandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.yy.y2aplayerandroid.gles.GLThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Tests of the library through Y2APlayer, its GL thread and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Y2APlayerTest implements Y2APlayer.Y2APlayerListener {
    /**
     * The callbacks, in order, of one load and play that runs to its end.
     */
    private static final List<String> PLAYED_TO_END = List.of("onLoaded(0)", "onPlayed(0)", "onStopped()", "onDestroyed()");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private Y2APlayer player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new Y2APlayer(activity);
        activity.setContentView(player);
        player.setListener(this);
    }

    @Override
    public void onLoaded(int errorCode) {
        record("onLoaded(" + errorCode + ")");
    }

    @Override
    public void onPlayed(int errorCode) {
        record("onPlayed(" + errorCode + ")");
    }

    @Override
    public void onStopped() {
        record("onStopped()");
    }

    @Override
    public void onDestroyed() {
        record("onDestroyed()");
    }

    @After
    public void tearDown() {
        // Leaving the window ends the GL thread.
        if (player.getParent() == null) {
            // A test that removed the view puts it back so the removal below still finds a parent.
            activity.setContentView(player);
        }
        ((ViewGroup) player.getParent()).removeView(player);
    }

    @Test
    public void showStartsOneGLThreadThatSetsUpEglAndSizesTheRenderer() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        // The view is not opaque with any of the three constructors.
        assertFalse(player.isOpaque());
        assertFalse(new Y2APlayer(activity, attrs).isOpaque());
        assertFalse(new Y2APlayer(activity, attrs, 0).isOpaque());

        show();
        GLThread glThread = player.mGLThread;
        assertTrue(glThread.isAlive());
        // The renderer logs the size first handed in, 1080x1920.
        waitUntil(() -> logged(Log.DEBUG, "resize 1080x1920"));
        // A second surface-available call reuses the thread rather than starting another.
        show();
        assertSame(glThread, player.mGLThread);
    }

    @Test
    public void resizeReachesTheRendererAndTheVisibleRect() throws Exception {
        show();
        player.load(anim("640 480 25 50"));
        waitFor("onLoaded(0)");
        player.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 480, 320);
        // Example: 640x480 in a 480x320 view is limited by height; the scale 320/480 gives a width
        // of 426.67, centred from 26.67 to 453.33 and rounded to 27 and 453.
        waitUntil(() -> player.getVisableRect().equals(new Rect(27, 0, 453, 320)));
        assertTrue(logged(Log.DEBUG, "resize 480x320"));
    }

    @Test
    public void loadGivesTheAnimationSizeFittedAndCentredInTheView() throws Exception {
        show();
        player.load(anim("640 480 25 50"));
        waitFor("onLoaded(0)");
        assertEquals(new Point(640, 480), player.getY2ASizer());
        // Example: 640x480 fitted to the 1080 width scales by 1.6875 to a height of 810, centred
        // in 1920 from 555 to 1365.
        assertEquals(new Rect(0, 555, 1080, 1365), player.getVisableRect());
    }

    @Test
    public void missingOrMalformedFileFailsToLoadAndNothingPlays() throws Exception {
        show();
        player.load(new File(folder.getRoot(), "missing.y2a").getPath());
        // Three numbers on the first line are not enough to load.
        player.load(anim("640 480 25"));
        player.play(1f, 1);
        // Both failed loads report -1, and the play after them reports -1 too.
        waitUntil(() -> events.size() == 3);
        assertEquals(List.of("onLoaded(-1)", "onLoaded(-1)", "onPlayed(-1)"), events);
    }

    @Test
    public void playIsPacedByTheFileAndEndsWithStoppedAndDestroyed() throws Exception {
        show();
        player.load(anim("64 48 20 10"));
        player.play(1f, 1);
        waitFor("onPlayed(0)");
        // start is read only after onPlayed(0) has been seen, which is why the bound is below the
        // full 450 ms.
        long start = System.currentTimeMillis();
        waitFor("onDestroyed()");
        // Ten frames at 20 fps: nine pauses of 50 ms.
        assertTrue(System.currentTimeMillis() - start >= 350);
        assertEquals(PLAYED_TO_END, events);
    }

    @Test
    public void pauseHoldsPlaybackUntilResumed() throws Exception {
        show();
        player.load(anim("64 48 100 5"));
        player.play(1f, 1);
        player.pause(true);
        waitFor("onPlayed(0)");
        // Five frames at 100 fps take far less than this sleep, so the absence of onStopped()
        // shows that the pause holds.
        Thread.sleep(300);
        drain();
        assertFalse(events.contains("onStopped()"));
        player.pause(false);
        waitFor("onDestroyed()");
    }

    @Test
    public void stopEndsPlaybackAndASecondStopAddsNothing() throws Exception {
        show();
        player.load(anim("64 48 100 5"));
        player.play(1f, 0);
        waitFor("onPlayed(0)");
        drain();
        player.stop();
        waitFor("onDestroyed()");
        // The second stop comes after onDestroyed(); drain and idle give any extra callback time
        // to appear.
        player.stop();
        drain();
        idle();
        assertEquals(PLAYED_TO_END, events);

        // A stop() right after play(), before the GL thread has played, still stops.
        events.clear();
        player.load(anim("64 48 100 5"));
        player.play(1f, 0);
        player.stop();
        waitFor("onDestroyed()");
        assertEquals(PLAYED_TO_END, events);
    }

    @Test
    public void offsetReachesTheRenderer() throws Exception {
        show();
        player.setOffset(1.5f, 2f);
        player.setBottomMargin(30);
        // setBottomMargin shows up as an offset of 0 and 30.
        assertReachedTheRenderer("offset 1.5 2", "offset 0 30");
    }

    @Test
    public void imageSpritesReachTheRenderer() throws Exception {
        show();
        player.setImageForSptire("logo", "/sdcard/logo.png");
        player.clearImageForSprite("logo");
        assertReachedTheRenderer("image sprite logo: /sdcard/logo.png", "clear image sprite logo");
    }

    @Test
    public void textSpritesReachTheRenderer() throws Exception {
        show();
        player.setTextForSprite("name", "/sdcard/font.ttf", "Hello", 24, 1f, 0.5f, 0f, 1f);
        player.clearTextForSprite("name");
        assertReachedTheRenderer("text sprite name: \"Hello\", font /sdcard/font.ttf, size 24, colour 1 0.5 0 1",
                "clear text sprite name");
    }

    @Test
    public void flipsReachTheRenderer() throws Exception {
        show();
        player.setFlipX(true);
        player.setFlipX(false);
        player.setFlipY(true);
        player.setFlipY(false);
        assertReachedTheRenderer("flip x 1", "flip x 0", "flip y 1", "flip y 0");
    }

    @Test
    public void callbacksArriveOnTheMainThreadAndNoneAfterClose() throws Exception {
        show();
        player.load(anim("64 48 25 5"));
        waitFor("onLoaded(0)");
        player.load(anim("64 48 25 5"));
        drain();
        player.close();
        idle();
        // The second load has run on the GL thread before close(), as drain shows, yet its
        // onLoaded is never recorded.
        assertEquals(List.of("onLoaded(0)"), events);
    }

    @Test
    public void recyclingRunsOnceASecondWhileFramesAreDrawn() throws Exception {
        show();
        // 150 frames at 100 fps: about one and a half seconds.
        player.load(anim("64 48 100 150"));
        player.play(1f, 1);
        waitFor("onPlayed(0)");
        long start = System.currentTimeMillis();
        waitFor("onDestroyed()");
        int recycles = recycles();
        // At least one recycle, and at most one per full second elapsed.
        assertTrue(recycles >= 1 && recycles <= (System.currentTimeMillis() - start) / 1000);
    }

    @Test
    public void leavingTheWindowCleansUpAndEndsTheGLThread() throws Exception {
        show();
        player.load(anim("64 48 100 5"));
        player.play(1f, 0);
        waitFor("onPlayed(0)");
        GLThread glThread = player.mGLThread;
        ((ViewGroup) player.getParent()).removeView(player);
        assertFalse(glThread.isAlive());
        assertNull(player.mGLThread);
        // onDestroyed() still arrives after the thread has ended, so it was posted before the join
        // returned.
        waitFor("onDestroyed()");
        assertEquals(PLAYED_TO_END, events);

        // Showing the view again after leaving starts a fresh thread.
        show();
        assertNotNull(player.mGLThread);
        assertNotSame(glThread, player.mGLThread);
    }

    @Test
    public void callsBeforeTheFirstSurfaceRunInOrderOnceTheGLThreadStarts() throws Exception {
        player.load(anim("64 48 100 5"));
        player.play(1f, 1);
        // No GL thread exists before the first show, so nothing has run yet.
        idle();
        assertNull(player.mGLThread);
        assertTrue(events.isEmpty());
        // Showing creates the thread, which runs the earlier calls in their order.
        show();
        waitFor("onDestroyed()");
        assertEquals(PLAYED_TO_END, events);
    }

    @Test
    public void javaLogLevelFiltersBothSides() throws Exception {
        // With the level at INFO, debug() drops its line, while warn and error given an object log
        // under the tag Y2ALog.
        Y2ALog.setLevel(Log.INFO);
        Y2ALog.debug("Test", "d");
        Y2ALog.info("Test", "i");
        Y2ALog.warn(this, "w");
        Y2ALog.error(this, "e");
        assertEquals(List.of(line(Log.INFO, "i")), logs("Test"));
        assertEquals(List.of(line(Log.WARN, "w"), line(Log.ERROR, "e")), logs("Y2ALog"));

        show();
        player.load(anim("64 48 25 5"));
        waitFor("onLoaded(0)");
        assertTrue(logged(Log.INFO, "load "));
        // The same level holds back the renderer's debug resize line while its info load line gets
        // through.
        assertFalse(logged(Log.DEBUG, "resize "));
    }

    @Test
    public void yylogRoutesVerboseAsInfoAndDropsUnknownLevels() throws Exception {
        Method yylog = Y2ALog.class.getDeclaredMethod("yylog", int.class, ByteBuffer.class, ByteBuffer.class);
        yylog.setAccessible(true);
        // Log levels run from VERBOSE 2 to ASSERT 7; verbose comes out as INFO and ASSERT is
        // dropped, and at level WARN an INFO line is dropped.
        Y2ALog.setLevel(Log.VERBOSE);
        for (int level : new int[]{Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT}) {
            yylog.invoke(null, level, utf8("Native"), utf8("m" + level));
        }
        Y2ALog.setLevel(Log.WARN);
        yylog.invoke(null, Log.INFO, utf8("Native"), utf8("below"));
        assertEquals(List.of(line(Log.INFO, "m2"), line(Log.DEBUG, "m3"), line(Log.INFO, "m4"),
                line(Log.WARN, "m5"), line(Log.ERROR, "m6")), logs("Native"));

        // Two native threads logging at once keep every line whole.
        Runnable burst = () -> {
            for (int i = 0; i < 2000; i++) {
                try {
                    yylog.invoke(null, Log.ERROR, utf8("Burst"), utf8("line " + i));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        };
        Thread other = new Thread(burst);
        other.start();
        burst.run();
        other.join();
        // 6 is Log.ERROR; a line torn or mixed by the other thread would not match.
        assertEquals(4000, logs("Burst").stream().filter(logged -> logged.matches("6/line \\d+")).count());
    }

    private void record(String event) {
        // Fails the test if a callback arrives off the main Looper thread.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        events.add(event);
    }

    // What Android does when the view is shown.
    private void show() {
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    private String anim(String firstLine) throws Exception {
        File file = folder.newFile();
        // The file holds just the given line, such as "64 48 20 10" for ten frames at 20 fps.
        Files.writeString(file.toPath(), firstLine + "\n");
        return file.getPath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Returns once every call queued so far has run on the GL thread.
    private void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        player.queueEvent(latch::countDown);
        // Returns only once a GL thread exists, since without one the latch waits in the view's
        // pending list.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private void waitFor(String event) throws InterruptedException {
        waitUntil(() -> events.contains(event));
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The message lists the callbacks so far, to help read a timeout.
            assertTrue("timed out; callbacks so far: " + events, System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Idling on each pass lets callbacks posted to the main Looper run and be recorded.
            idle();
        }
    }

    private void assertReachedTheRenderer(String... lines) throws InterruptedException {
        drain();
        for (String line : lines) {
            assertTrue(line, logged(Log.DEBUG, line));
        }
    }

    private static boolean logged(int type, String start) {
        // A prefix match on the type/message form built by line.
        return logs("y2aplayer").stream().anyMatch(logged -> logged.startsWith(line(type, start)));
    }

    private static int recycles() {
        // Counts only exact debug lines reading "resource recycle".
        return Collections.frequency(logs("y2aplayer"), line(Log.DEBUG, "resource recycle"));
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> line(item.type, item.msg)).collect(Collectors.toList());
    }

    private static String line(int type, String message) {
        // Example: line(Log.DEBUG, "resize 1080x1920") gives "3/resize 1080x1920".
        return type + "/" + message;
    }

    private static ByteBuffer utf8(String text) {
        // The tag and message go to yylog as UTF-8 bytes in a ByteBuffer.
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }
}
