package com.cydara.tv;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: `mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the app as the launcher does on a 1280x720 TV, prints what the screen shows and each
 * toast, and saves pictures of the window under app/target/. The licence server refuses, so the
 * start ends at the gate; then it runs the step the gate runs when allowed and shows the first
 * channel playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = TvScreen.launch();
        TvScreen.runUntil(15000, () -> !TvScreen.toasts().isEmpty());
        TvScreen.runFor(1000);
        System.out.println("== start: texts on screen " + TvScreen.texts(activity));
        System.out.println("== start: toasts " + TvScreen.toasts());
        TvScreen.savePng(activity, new File("target/launch-start.png"));

        System.out.println("== behind the licence gate: downloadData()");
        TvScreen.downloadData(activity);
        TvScreen.runUntil(20000, () -> activity.isLoaded() && TvScreen.playingUrl() != null);
        TvScreen.runFor(500);
        System.out.println("== toasts " + TvScreen.toasts());
        // Robolectric's player decodes nothing: its first frame is reported as a device's would be.
        shadowOf(TvScreen.player()).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        TvScreen.runFor(1500);
        System.out.println("== playing channel " + activity.getChannelController().getCurrentChannel());
        System.out.println("== playing URL " + TvScreen.playingUrl());
        System.out.println("== texts on screen " + TvScreen.texts(activity));
        TvScreen.savePng(activity, new File("target/launch-playing.png"));
    }
}
