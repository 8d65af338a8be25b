/*
 * Shows a Y2APlayer in a Robolectric Activity and hands it a surface the way Android would. It
 * then loads and plays the file named by the y2a property, printing every callback. The loop idles
 * the main Looper until a failed load or onDestroyed() sets the flag, and the player is then
 * removed from its window.
 */
package com.yy.y2aplayerandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: an app's Activity shows a Y2APlayer and plays the file that the system
 * property y2a names once. Run it with: mvn -B test -Dtest=Y2APlayerExample -Dy2a=stubs/sample.y2a
 */
@RunWith(RobolectricTestRunner.class)
public class Y2APlayerExample {
    @Test
    public void playOnce() throws InterruptedException {
        // Sends android.util.Log output, the library's included, to standard output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Y2APlayer player = new Y2APlayer(activity);
        activity.setContentView(player);
        // What Android does when the view is shown.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);

        // A one-element array lets the anonymous listener set the flag.
        final boolean[] done = {false};
        player.setListener(new Y2APlayer.Y2APlayerListener() {
            @Override
            public void onLoaded(int errorCode) {
                System.out.println("onLoaded(" + errorCode + ")");
                // A nonzero code ends the wait too, since a failed load does not lead to playback.
                done[0] = errorCode != 0;
            }

            @Override
            public void onPlayed(int errorCode) {
                System.out.println("onPlayed(" + errorCode + ")");
            }

            @Override
            public void onStopped() {
                System.out.println("onStopped()");
            }

            @Override
            public void onDestroyed() {
                System.out.println("onDestroyed()");
                done[0] = true;
            }
        });
        player.load(System.getProperty("y2a"));
        player.play(1f, 1);
        while (!done[0]) {
            // Listener calls are posted to the main Looper, so without idling it none would run
            // and the loop would not end.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("animation size " + player.getY2ASizer() + ", visible rect " + player.getVisableRect());
        ((ViewGroup) player.getParent()).removeView(player);
    }
}
