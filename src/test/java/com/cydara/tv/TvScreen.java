package com.cydara.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;

/** Test helper: starts MainActivity as the launcher does and reads what the screen shows. */
public final class TvScreen {
    /** 1280x720 landscape TV screen. */
    public static final String QUALIFIERS = "w1280dp-h720dp-land-television-mdpi";

    private static MediaPlayer player;

    private TvScreen() {
    }

    /** The player the app created last, or null. */
    public static MediaPlayer player() {
        return player;
    }

    /** The URL the app's player opened last, or null. */
    public static String playingUrl() {
        return player == null || shadowOf(player).getSourceUri() == null ? null : shadowOf(player).getSourceUri().toString();
    }

    public static MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static MainActivity launch(Intent intent) throws Exception {
        BackendStandIn.start();
        BackendStandIn.heal();
        BackendStandIn.clearRequests();
        player = null;
        // Every stream the app opens is known to Robolectric's player: an hour long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        intent.setClassName("com.cydara.tv", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        return controller.get();
    }

    /** Lets background threads and the main looper run for about the given time. */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the condition holds or the time is up; answers the condition. */
    public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            runFor(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Launches, waits for the licence gate to refuse, then runs the step the gate runs when it
     * allows the app, until the start-up load is done and the first channel plays.
     */
    public static MainActivity launchBehindGate() throws Exception {
        MainActivity activity = launch();
        runUntil(15000, () -> toasts().contains("加载失败！error:-1"));
        downloadData(activity);
        runUntil(20000, () -> activity.isLoaded() && playingUrl() != null);
        return activity;
    }

    /** The step the licence gate runs when it allows the app. */
    public static void downloadData(MainActivity activity) throws Exception {
        Method method = MainActivity.class.getDeclaredMethod("downloadData");
        method.setAccessible(true);
        method.invoke(activity);
    }

    public static List<String> texts(MainActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast toast : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            List<String> texts = new ArrayList<>();
            if (view != null) {
                collectAll(view, texts);
            }
            if (texts.isEmpty() && ShadowToast.getTextOfLatestToast() != null) {
                texts.add(ShadowToast.getTextOfLatestToast());
            }
            out.addAll(texts);
        }
        return out;
    }

    private static void collectAll(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void savePng(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
