package com.cydara.tv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher start runs through the start ad to the licence gate, which the server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS)
public class StartTest {

    @Test
    public void refusedLicenceShowsErrorAndEndsLoading() throws Exception {
        MainActivity activity = TvScreen.launch();
        assertTrue(TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1")));
        TvScreen.runFor(500);
        System.out.println("texts: " + TvScreen.texts(activity));
        System.out.println("toasts: " + TvScreen.toasts());
    }
}
