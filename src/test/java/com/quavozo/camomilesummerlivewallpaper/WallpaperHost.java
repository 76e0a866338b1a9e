package com.quavozo.camomilesummerlivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: runs the wallpaper as its host does, and its settings, and writes what they show to
 * target/wallpaper.png, target/wallpaper-swiped.png and target/settings.png.
 * Run with: mvn -B test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class WallpaperHost {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;

    @Test
    public void run() throws IOException {
        // setupService creates the service, and onCreateEngine hands over its engine; the surface
        // is then sized to 720x1280 before the engine is made visible.
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceChanged(null, 0, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        ShadowWallpaperEngine window = Shadow.extract(engine);
        // 100 steps of 20 ms give two seconds of looper time before the tap.
        frames(100);
        touch(engine, MotionEvent.ACTION_DOWN, WIDTH / 2, HEIGHT / 2);
        touch(engine, MotionEvent.ACTION_UP, WIDTH / 2, HEIGHT / 2);
        frames(10);
        write(window.getSurface(), "wallpaper.png");

        // The down lands at (620, 1180) and the up at (100, 1180), a 520-pixel drag to the left
        // with no move events in between.
        touch(engine, MotionEvent.ACTION_DOWN, WIDTH - 100, HEIGHT - 100);
        touch(engine, MotionEvent.ACTION_UP, 100, HEIGHT - 100);
        // the slide's speed follows the real time spent drawing it
        long end = System.currentTimeMillis() + 2000;
        // How many 20 ms steps fit in these two real seconds depends on how fast the machine
        // draws.
        while (System.currentTimeMillis() < end) {
            frames(1);
        }
        write(window.getSurface(), "wallpaper-swiped.png");
        engine.onVisibilityChanged(false);
        engine.onDestroy();

        // setup() runs the activity through create, start and resume. The decor view is then
        // measured exactly and laid out at the wallpaper's size, so that draw fills the whole
        // bitmap.
        View settings = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        settings.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, WIDTH, HEIGHT);
        Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        settings.draw(new Canvas(screen));
        write(screen, "settings.png");
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each pass advances the paused main looper's clock by 20 ms and runs any tasks that
            // fall due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void touch(WallpaperService.Engine engine, int action, float x, float y) {
        // Down time and event time are both now, so an up event carries its own down time rather
        // than the one from the matching down.
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        // The path is relative to the working directory, and the target folder must already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
