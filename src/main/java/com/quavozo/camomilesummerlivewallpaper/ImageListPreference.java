/*
 * A list preference whose choices are drawable images found by reflection on R.drawable. The
 * constructor filters names by "landscape" if any drawable name contains it, and by "portrait"
 * otherwise. It builds a first "dynamic" choice (value -1, image ID 0), then one blank-labelled
 * choice per matching drawable, valued 0, 1, 2 and so on. The dialog lists them through
 * ImageArrayAdapter with the index of the stored choice.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ImageListPreference extends ListPreference {
    private int[] resourceIds = null;
    private List<String> entries = null;
    private List<String> values = null;
    private String postfix = null;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.ImageListPreference);

        ArrayList<Integer> imageIDs = new ArrayList<Integer>();

        entries = new ArrayList<String>();
        values = new ArrayList<String>();

        Field[] fields;
        fields = R.drawable.class.getFields();
        int j = 0;

        // Placeholder ID for the "dynamic" entry, which keeps resourceIds aligned by index with
        // entries and values.
        imageIDs.add(0);

        entries.add(context.getResources().getString(R.string.galleryDynamic));
        values.add(String.valueOf(-1));
        
        postfix = "portrait";
        for (int i = 0; i < fields.length; i++) {
            // A single landscape-named drawable switches the whole list to landscape images.
            if (fields[i].getName().contains("landscape")) {
                postfix = "landscape";
                break;
            }
        }

        for (int i = 0; i < fields.length; i++) {
            try {
                if (fields[i].getName().contains(postfix)) {
                    imageIDs.add(fields[i].getInt(i));
                    entries.add(" ");
                    // Values count only matching drawables, so value "0" is the first image, at
                    // list index 1.
                    values.add(String.valueOf(j));
                    j++;
                }
            } catch (Exception e) {
            }
        }
        
        setEntries(entries.toArray(new CharSequence[entries.size()]));
       	setEntryValues(values.toArray(new CharSequence[values.size()]));
        
        // Copy the collected drawable IDs into a plain array
        resourceIds = new int[imageIDs.size()];
        for (int i = 0; i < resourceIds.length; i++) {
            resourceIds[i] = imageIDs.get(i);
        }
        arr.recycle();
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {  
    	
    	// Remove old values
      	
      	values = new ArrayList<String>();
      	// Rebuilds the value list with the same filter and numbering as the constructor so that
      	// restored values match. The entries here are also set to these value strings.
      	values.add(String.valueOf(-1));
              
        Field[] fields;
        fields = R.drawable.class.getFields();
        int j = 0;
        for (int i = 0; i < fields.length; i++) {
            try {
                if (fields[i].getName().contains(postfix)) {
                    values.add(String.valueOf(j));
                    j++;                
                }
            } catch (Exception e) {
            }
        }
          	
     	setEntries(values.toArray(new CharSequence[values.size()]));
          	
      	setEntryValues(values.toArray(new CharSequence[values.size()]));
       	
        super.onSetInitialValue(restore, defaultValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With nothing stored, "1" is looked up; that is the second image, at list index 2. The
        // index is handed to ImageArrayAdapter along with the labels and drawable IDs.
        int index = findIndexOfValue(getSharedPreferences().getString(
                getKey(), "1"));
        ListAdapter adapter = new ImageArrayAdapter(getContext(),
                R.layout.listitem, entries.toArray(new CharSequence[entries.size()]),
                resourceIds, index);
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }
}
