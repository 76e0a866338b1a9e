/*
 * Builds each row of a single-choice list from one layout resource: the picture whose id sits at
 * the row's position in resourceIds, beside the entry's text in a CheckedTextView that is checked
 * only at index.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

/**
 * Rows of the background chooser: the picture of each entry beside its checkable text.
 */
public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {
    private int resource;
    /**
     * Parallel to the entries, so it needs at least one id per entry, or getView throws for the
     * later rows.
     */
    private int[] resourceIds;
    private int index;

    public ImageArrayAdapter(Context context, int resource, CharSequence[] entries,
            int[] resourceIds, int index) {
        super(context, resource, entries);
        this.resource = resource;
        this.resourceIds = resourceIds;
        this.index = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so picture, text and check are all set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);

        // Row 0, the dynamic gallery, has no picture (id 0)
        ((ImageView) row.findViewById(R.id.image)).setImageResource(resourceIds[position]);

        CheckedTextView check = (CheckedTextView) row.findViewById(R.id.check);
        check.setText(getItem(position));
        check.setChecked(position == index);
        return row;
    }
}
