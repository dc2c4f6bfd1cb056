package com.cydara.tv;

import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.cydara.model.HeartBeat;
import com.tencent.tinker.lib.tinker.Tinker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the app's Robolectric tests on a 1280x720 TV. Robolectric creates the application anew
 * for every test but keeps classes loaded, so after each test the process ends as far as the app
 * can tell: the app's threads started in the test end, Tinker's once-per-process install is
 * undone, the app's singletons (static fields of their own class) are dropped and the statics
 * a new process starts with are set back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS)
public abstract class TvTest {
    private static final String[] APP_PACKAGES = {"com.cydara.", "cn.seldanix.", "com.seldanix.", "com.veldenia.", "com.misavik."};

    /** The app also keeps files under the absolute /data/data/<package>: each test starts on a fresh install. */
    private Set<Thread> threadsBefore;
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void freshInstall() throws Exception {
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        Path data = Paths.get("/data/data/com.cydara.tv");
        if (Files.exists(data)) {
            try (Stream<Path> files = Files.walk(data)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @After
    @SuppressWarnings("deprecation")
    public void endProcess() throws Exception {
        // The threads the app (and the backend stand-in) started die with the process, and so do
        // the crash handlers it installed.
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        BackendStandIn.stop();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(threadsBefore);
        started.remove(Thread.currentThread());
        // Threads running the app's code are interrupted, so that one in the middle of a write
        // can end it, and the rest stop. Threads of the JDK, the framework and the libraries are
        // left alone (idle ones too), as their pools outlive a process here.
        long deadline = System.currentTimeMillis() + 300;
        for (Thread thread : started) {
            if (runsAppCode(thread)) {
                thread.interrupt();
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
                if (thread.isAlive() && runsAppCode(thread)) {
                    thread.stop();
                }
            }
        }
        setStatic(Tinker.class, "sInstance", null);
        setStatic(Tinker.class, "sInstalled", false);
        // MainActivity's first create loads the ad managers, no heartbeat was sent yet, no Glide,
        // no FileProvider roots of an earlier install.
        setStatic(MainActivity.class, "_FirstCreate", true);
        setStatic(HeartBeat.class, "lastBeatTime", 0L);
        Glide.tearDown();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (String name : appClassNames()) {
            try {
                Class<?> type = Class.forName(name, false, getClass().getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && type.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (Throwable ignored) {
                // a class that cannot be loaded here holds no state
            }
        }
    }

    private static List<String> appClassNames() throws Exception {
        Path root = Paths.get("target", "classes");
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(path -> root.relativize(path).toString())
                    .filter(path -> path.endsWith(".class") && isAppType(path.replace(File.separatorChar, '.')))
                    .map(path -> path.substring(0, path.length() - 6).replace(File.separatorChar, '.'))
                    .collect(Collectors.toList());
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static boolean runsAppCode(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (isAppType(frame.getClassName()) || frame.getClassName().startsWith("backend.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAppType(String name) {
        for (String prefix : APP_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
