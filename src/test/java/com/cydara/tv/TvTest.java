package com.cydara.tv;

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
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the app's Robolectric tests on a 1280x720 TV. Robolectric creates the application anew
 * for every test but keeps classes loaded, so after each test the process ends as far as the app
 * can tell: the threads started in the test are stopped, Tinker's once-per-process install is
 * undone and the app's singletons (static fields of their own class) are dropped.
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
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread != Thread.currentThread()) {
                thread.stop();
            }
        }
        for (String name : new String[]{"sInstance", "sInstalled"}) {
            Field field = Tinker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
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

    private static boolean isAppType(String name) {
        for (String prefix : APP_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
