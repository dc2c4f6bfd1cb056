package com.cydara.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launcher start runs through the start ad to the licence gate, which the server refuses. */
public class StartTest extends TvTest {

    @Test
    public void refusedLicenceShowsErrorAndEndsLoading() throws Exception {
        MainActivity activity = TvScreen.launch();
        assertTrue(TvScreen.runUntil(15000, () -> TvScreen.toasts().contains("加载失败！error:-1")));
        TvScreen.runFor(500);
        assertFalse(activity.isLoaded());
        // The start-up loading view is gone.
        assertNull(activity.findViewById(R.id.v_plane));
    }
}
