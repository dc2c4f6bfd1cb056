package com.cydara.tv;

import com.tencent.tinker.lib.tinker.Tinker;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Base of the app's Robolectric tests on a 1280x720 TV. Each test class runs in a JVM of its own
 * (surefire reuseForks=false), like one app process; Robolectric creates the application anew
 * for every test, so Tinker's once-per-process install is undone after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS)
public abstract class TvTest {

    @After
    public void endProcess() throws Exception {
        for (String name : new String[]{"sInstance", "sInstalled"}) {
            Field field = Tinker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }
}
