/*
 * Builds the settings activity under Robolectric and checks two custom preferences end to end. One
 * is a SeekBarPreference row for a sprite kind; the other is the ImageListPreference dialog, whose
 * rows ImageArrayAdapter builds. Both tests read the stored values back from the default shared
 * preferences.
 */
package com.quavozo.camomilesummerlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @SuppressWarnings("deprecation")
    @Test
    public void spriteSlidersShowTheirPictureAndStoreTheCount() {
        assertFalse(settings.findPreference("overlay").isEnabled());
        PreferenceCategory animations = (PreferenceCategory) settings.findPreference("animationsCategory");
        // One other entry plus a slider for each of the four sprite kinds.
        assertEquals(1 + 4, animations.getPreferenceCount());

        SeekBarPreference slider = (SeekBarPreference) settings.findPreference("animation1");
        // getView with no recycled view inflates and binds the row; it shows 10, the default
        // count, since nothing is stored yet.
        View row = slider.getView(null, settings.getListView());
        assertNotNull(((ImageView) row.findViewById(R.id.seekBarPrefIcon)).getDrawable());
        assertEquals("10", ((TextView) row.findViewById(R.id.seekBarPrefValue)).getText().toString());

        ((SeekBar) row.findViewById(R.id.seekBarPrefSeekBar)).setProgress(3);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(settings).getInt("animation1", 10));
        assertEquals("3", ((TextView) row.findViewById(R.id.seekBarPrefValue)).getText().toString());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void backgroundChooserListsThePicturesAndStoresTheChoice() {
        ListView list = settings.getListView();
        ImageListPreference chooser = (ImageListPreference) settings.findPreference("listNames");
        // Finds the chooser among the list's rows and clicks it; idling the main looper then lets
        // its dialog appear.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == chooser) {
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((AlertDialog) chooser.getDialog()).getListView();
        ListAdapter adapter = rows.getAdapter();
        // One gallery row plus ten pictures.
        assertEquals(1 + 10, adapter.getCount());

        View gallery = adapter.getView(0, null, rows);
        assertEquals(settings.getString(R.string.galleryDynamic),
                ((CheckedTextView) gallery.findViewById(R.id.check)).getText().toString());
        // Row 0 has no picture and is the checked row when no choice has been stored.
        assertNull(((ImageView) gallery.findViewById(R.id.image)).getDrawable());
        assertTrue(((CheckedTextView) gallery.findViewById(R.id.check)).isChecked());
        View third = adapter.getView(3, null, rows);
        assertNotNull(((ImageView) third.findViewById(R.id.image)).getDrawable());
        assertFalse(((CheckedTextView) third.findViewById(R.id.check)).isChecked());

        // Clicking row 3 stores "2", so the stored value is not the row's position.
        rows.performItemClick(third, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings).getString("listNames", null));
    }
}
