/*
 * Loads the app's resources for a 720×1280 screen and checks how a sprite's parameters follow from
 * its drawable name. It also checks the defaults that the private parser fills in for parts a name
 * leaves out.
 */
package com.quavozo.camomilesummerlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {

    @Test
    public void spriteNamesGiveTheirParametersAndStrips() throws Exception {
        Resources resources = Resources.getAnInstance();
        assertTrue(resources.LoadResources(RuntimeEnvironment.getApplication(), 720, 1280));

        // sprite_12fr_202ms_5pr_tr_3gr_1wd_firefly_11
        SpriteParameters firefly = resources.spritesParameters.get(0);
        // Each token sets one field: 12fr frames, 202ms delay, 5pr size, tr random trajectory, 3gr
        // gravity and 1wd wind. With no behaviour word, the behaviour stays null.
        assertEquals(12, firefly.getFrames());
        assertEquals(202, firefly.getDelay());
        assertEquals(5, firefly.getSize());
        assertTrue(firefly.isTrajectoryRandom());
        assertEquals(3, firefly.getGravity());
        assertEquals(1, firefly.getWind());
        assertNull(firefly.getBehavior());
        // the strip is scaled to 5% of the screen's height, its width a whole number of frames
        assertEquals(64, resources.sprites.get(0).getHeight());
        assertEquals(0, resources.sprites.get(0).getWidth() % 12);

        // sprite_1fr_200ms_10pr_tr_1ngr_1nwd_pendulum_star_6
        SpriteParameters star = resources.spritesParameters.get(2);
        // An n after the number makes it negative, so 1ngr gives gravity −1 and 1nwd gives wind
        // −1. 10pr gives 128 px, 10% of 1280.
        assertEquals(-1, star.getGravity());
        assertEquals(-1, star.getWind());
        assertEquals(Behavior.PENDULUM, star.getBehavior());
        assertEquals(128, resources.sprites.get(2).getHeight());

        Method parse = Resources.class.getDeclaredMethod("parseSpriteParameters", String.class, int.class, int.class);
        parse.setAccessible(true);
        // The name leaves out ms, tr and wd, so the delay falls back to 200, the trajectory to not
        // random and the wind to 0.
        SpriteParameters wheel = (SpriteParameters) parse.invoke(resources, "sprite_3fr_7pr_2ngr_rotate_wheel", 720, 1280);
        assertEquals(Behavior.ROTATE, wheel.getBehavior());
        assertFalse(wheel.isTrajectoryRandom());
        assertEquals(-2, wheel.getGravity());
        assertEquals(0, wheel.getWind());
        assertEquals(200, wheel.getDelay());
    }
}
