/*
 * Gives WallpaperService.Engine under Robolectric a SurfaceHolder proxy whose lockCanvas draws
 * into a bitmap and counts frames. Holder methods other than lockCanvas return null. Tests read
 * the bitmap and the frame count through the two getters.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * The wallpaper system's window, which Robolectric lacks: the engine draws on a Bitmap of the size
 * that onSurfaceChanged gives, is visible and is no preview.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    private Bitmap surface;
    private int framesDrawn;

    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
            SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
            (proxy, method, args) -> {
                // Before onSurfaceChanged there is no bitmap, so lockCanvas returns null and no
                // frame is counted.
                if (method.getName().equals("lockCanvas") && surface != null) {
                    framesDrawn++;
                    return new Canvas(surface);
                }
                return null;
            });

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Implementation
    protected void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size change makes a new blank bitmap, and what was drawn before is lost.
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected boolean isVisible() {
        // Always true, so only the engine's own visibility callbacks can stop its drawing.
        return true;
    }

    @Implementation
    protected boolean isPreview() {
        return false;
    }

    public Bitmap getSurface() {
        return surface;
    }

    public int getFramesDrawn() {
        return framesDrawn;
    }
}
