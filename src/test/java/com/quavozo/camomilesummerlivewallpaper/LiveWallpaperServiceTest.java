/*
 * Drives the wallpaper engine frame by frame under Robolectric, with ShadowWallpaperEngine
 * supplying a bitmap surface. What the engine draws is checked by sampling pixels against the
 * top-left colour of each drawable. Each test writes its settings to the default shared
 * preferences before start. start creates the engine, sizes the surface to 720×1280, makes it
 * visible and runs one frame. Sprite state is read and moved through the engine's private sprites
 * list. Slideshow periods run on the wall clock, so waits step the looper by 20 ms until a pixel
 * condition holds or 30 seconds pass.
 */
package com.quavozo.camomilesummerlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The engine as the wallpaper host runs it, on the surface of {@link ShadowWallpaperEngine}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class LiveWallpaperServiceTest {

    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;
    private static final int SPRITE_WHITE = 0xffffffff; // kind 0, firefly_11
    private static final int SPRITE_CYAN = 0xff00ffff; // kind 3, firefly_1

    /**
     * The same preferences the engine reads; the sprite test changes a value and then toggles
     * visibility so the engine picks it up.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private WallpaperService.Engine engine;
    private ShadowWallpaperEngine window;

    private void start() {
        // The calls mimic the host's order: create, then the surface size, then visible.
        engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceChanged(null, 0, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        // The shadow bound to this engine, whose bitmap every pixel check reads; one frame is then
        // run so a picture exists before any assertion.
        window = Shadow.extract(engine);
        frames(1);
    }

    private void noSprites() {
        prefs.edit().putBoolean("animationsEnabled", false).commit();
    }

    /** Runs the main looper one 20 ms frame at a time. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            // idleFor moves the looper's clock ahead by 20 ms and runs the work due by then, so
            // posted redraws run once per step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs frames until the condition holds; the app's periods run on the real clock. */
    private void framesUntil(BooleanSupplier condition) {
        // Thirty seconds of real time; past that the loop fails with "timed out" instead of
        // spinning forever.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frames(1);
        }
    }

    /** Runs frames until the whole width shows the image: a transition to it has ended. */
    private void framesUntilShown(int drawable) {
        int colour = colour(drawable);
        // Both top corners and the centre must match, so a slide still partway across, or a fade,
        // keeps the loop running.
        framesUntil(() -> pixel(0, 0) == colour && centre() == colour && pixel(WIDTH - 1, 0) == colour);
    }

    private int pixel(int x, int y) {
        return window.getSurface().getPixel(x, y);
    }

    private int centre() {
        return pixel(WIDTH / 2, HEIGHT / 2);
    }

    private static int colour(int drawable) {
        // Each background counts as one colour, its decoded pixel (0, 0), compared by exact ARGB
        // value.
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
                .getPixel(0, 0);
    }

    private boolean surfaceHas(int colour) {
        Bitmap surface = window.getSurface();
        // Scans all 921,600 pixels (720 × 1280) and returns at the first exact match.
        int[] pixels = new int[WIDTH * HEIGHT];
        surface.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        for (int pixel : pixels) {
            if (pixel == colour) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<Sprite> sprites() throws Exception {
        // The private field is read by name, so renaming it breaks these tests at run time, not at
        // compile time.
        Field field = engine.getClass().getDeclaredField("sprites");
        field.setAccessible(true);
        return (List<Sprite>) field.get(engine);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Positions are surface pixels in the 720×1280 size given to onSurfaceChanged.
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void swipe(float dx) {
        // Down and up 100 px above the bottom edge; a positive dx ends to the right, which the
        // swipe test reads as going back one image.
        touch(MotionEvent.ACTION_DOWN, WIDTH / 2, HEIGHT - 100);
        touch(MotionEvent.ACTION_UP, WIDTH / 2 + dx, HEIGHT - 100);
    }

    /**
     * After the period the next image comes in: the fade blends both, a slide from the right
     * shows it at the right edge first, a slide from the left at the left edge.
     */
    private void assertTransition(String transition) {
        // Period "1" with transition "1", "2" or "3", which the checks below treat as a fade, a
        // slide from the right and a slide from the left.
        prefs.edit().putString("period", "1").putString("transition", transition).commit();
        noSprites();
        start();
        int first = colour(R.drawable.ground_001_portrait);
        int second = colour(R.drawable.ground_002_portrait);
        assertEquals(first, centre());

        // Waits for the first frame in which a top corner changes, which is the start of the
        // transition.
        framesUntil(() -> pixel(0, 0) != first || pixel(WIDTH - 1, 0) != first);
        int left = pixel(0, 0);
        int right = pixel(WIDTH - 1, 0);
        if (transition.equals("1")) {
            // A fade blends the two images at the left edge, so that pixel matches neither of
            // them.
            assertNotEquals(first, left);
            assertNotEquals(second, left);
        } else {
            // For "2" the left edge still shows the first image while the right edge already shows
            // the second; "3" is the mirror image.
            assertEquals(transition.equals("2") ? first : second, left);
            assertEquals(transition.equals("2") ? second : first, right);
        }
        framesUntilShown(R.drawable.ground_002_portrait);
    }

    @Test
    public void slideshowFadesToTheNextImage() {
        assertTransition("1");
    }

    @Test
    public void slideshowSlidesFromTheRightThroughTheImagesInOrder() {
        assertTransition("2");
        int second = colour(R.drawable.ground_002_portrait);
        // After the second image, the next change at the centre must be to the third, so the
        // slideshow keeps its order.
        framesUntil(() -> centre() != second);
        assertEquals(colour(R.drawable.ground_003_portrait), centre());
    }

    @Test
    public void slideshowSlidesFromTheLeft() {
        assertTransition("3");
    }

    @Test
    public void pinnedBackgroundStaysAfterThePeriod() {
        // "2" is the value the chooser stores for its fourth row, the third picture. The check
        // expects that picture's landscape drawable even on this portrait surface.
        prefs.edit().putString("listNames", "2").putString("period", "1").commit();
        noSprites();
        start();
        int pinned = colour(R.drawable.ground_003_landscape);
        assertEquals(pinned, centre());
        // For 1.5 s of real time, every frame must still show the pinned picture.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            frames(1);
            assertEquals(pinned, centre());
        }
        // A swipe must not move off the pinned picture either; 50 frames are 1 s of looper time,
        // enough for a slide to end.
        swipe(-300);
        frames(50);
        assertEquals(pinned, centre());
    }

    @Test
    public void swipesShowTheNextAndThePreviousImage() {
        noSprites();
        start();
        // A rightward swipe from the first image wraps back to the tenth, and each leftward swipe
        // steps forward one.
        swipe(300);
        framesUntilShown(R.drawable.ground_010_portrait);
        swipe(-300);
        framesUntilShown(R.drawable.ground_001_portrait);
        swipe(-300);
        framesUntilShown(R.drawable.ground_002_portrait);
    }

    @Test
    public void spritesFollowTheirCountsWrapAndCanBeTurnedOff() throws Exception {
        // Counts per kind under animation0 to animation3; kind 1 set to 0 checks that a zero count
        // gives no sprite of that kind.
        prefs.edit().putInt("animation0", 3).putInt("animation1", 0).putInt("animation2", 1)
                .putInt("animation3", 2).commit();
        start();
        int[] counts = new int[4];
        for (Sprite sprite : sprites()) {
            // getID is used directly as the array slot, so here it must be 0 to 3.
            counts[sprite.getID()]++;
        }
        assertEquals("[3, 0, 1, 2]", java.util.Arrays.toString(counts));
        assertTrue(surfaceHas(SPRITE_WHITE));

        // The picks rely on the list holding the kinds in order: counts 3, 0, 1, 2 put kind 0 at
        // indexes 0–2 and the single kind-2 sprite at index 3.
        Sprite falling = sprites().get(0);
        // Just past the bottom edge, a falling sprite must wrap above the top within one frame; a
        // rising one just above the top must come back in the lower half.
        falling.setYPosition(HEIGHT + 1);
        Sprite rising = sprites().get(3); // the star: negative gravity
        rising.setYPosition(-rising.getHeight() - 1);
        frames(1);
        assertTrue(falling.getYPosition() < 0);
        assertTrue(rising.getYPosition() > HEIGHT / 2);

        prefs.edit().putBoolean("animationsEnabled", false).commit();
        // Hiding and showing again makes the engine read the setting anew; the redrawn frame must
        // contain neither sprite colour.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        frames(1);
        assertTrue(sprites().isEmpty());
        assertFalse(surfaceHas(SPRITE_WHITE));
        assertFalse(surfaceHas(SPRITE_CYAN));
    }

    @Test
    public void tapInTheCentrePlaysASoundWhenSoundsAreOn() {
        noSprites();
        start();
        // The sound pool is taken from the Resources instance that getAnInstance returns, so the
        // engine must play through that same pool.
        ShadowSoundPool sounds = shadowOf(Resources.getAnInstance().soundPool);
        int[] raw = {R.raw.easter_bunny_sound_2, R.raw.romantic_sound_19, R.raw.romantic_sound_25,
                R.raw.romantic_sound_29};

        // A tap near the corner with sounds on, then a centre tap with sounds off, must play none
        // of the four sounds.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        prefs.edit().putBoolean("soundsEnabled", false).commit();
        touch(MotionEvent.ACTION_DOWN, WIDTH / 2, HEIGHT / 2);
        for (int id : raw) {
            assertFalse(sounds.wasResourcePlayed(id));
        }

        prefs.edit().putBoolean("soundsEnabled", true).commit();
        touch(MotionEvent.ACTION_DOWN, WIDTH / 2, HEIGHT / 2);
        int played = 0;
        for (int id : raw) {
            played += sounds.getResourcePlaybacks(id).size();
        }
        // With sounds on, one centre tap plays exactly one of the four sounds, whichever one is
        // picked.
        assertEquals(1, played);
    }

    @Test
    public void tapPushesANearbySpriteAwayFromTheFinger() throws Exception {
        prefs.edit().putInt("animation0", 1).putInt("animation1", 0).putInt("animation2", 0)
                .putInt("animation3", 0).commit();
        start();
        Sprite sprite = sprites().get(0);
        // its centre above and to the left of the finger
        sprite.setXPosition(500 - sprite.getWidth() / 2);
        sprite.setYPosition(1000 - sprite.getHeight() / 2);
        // The finger at (550, 1050) is 50 px right of and below the sprite's centre at (500,
        // 1000), so after one frame the sprite must have moved up and to the left.
        touch(MotionEvent.ACTION_DOWN, 550, 1050);
        frames(1);
        assertTrue(sprite.getXPosition() < 500 - sprite.getWidth() / 2);
        assertTrue(sprite.getYPosition() < 1000 - sprite.getHeight() / 2);
    }

    @Test
    public void hiddenOrDestroyedWallpaperStopsDrawing() {
        start();
        engine.onVisibilityChanged(false);
        // Hidden, the engine calls lockCanvas no more over 10 frames; shown again, it draws. After
        // onDestroy it stops for good, even though the shadow still reports the engine as visible.
        int drawn = window.getFramesDrawn();
        frames(10);
        assertEquals(drawn, window.getFramesDrawn());

        engine.onVisibilityChanged(true);
        frames(10);
        assertTrue(window.getFramesDrawn() > drawn);
        engine.onDestroy();
        drawn = window.getFramesDrawn();
        frames(10);
        assertEquals(drawn, window.getFramesDrawn());
    }
}
