package com.quavozo.camomilesummerlivewallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider from 0 to 100 that persists its int under its key as it moves: the number of sprites
 * of one kind, shown with the sprite's picture, or the tap volume.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final int MAX_VALUE = 100;
    /**
     * The default number of sprites of a kind, which the engine reads as well.
     */
    static final int DEFAULT_ANIMATIONS = 10;

    private Bitmap icon;
    private int currentValue;
    private TextView valueView;

    public SeekBarPreference(Context context, Bitmap icon) {
        super(context);
        this.icon = icon;
        setLayoutResource(R.layout.seek_bar_preference);
        setTitle(R.string.animationsNumber);
        setSummary(R.string.adjustAnimationsNumber);
        setDefaultValue(DEFAULT_ANIMATIONS);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.seek_bar_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        currentValue = restorePersistedValue ? getPersistedInt(currentValue) : (Integer) defaultValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView iconView = (ImageView) view.findViewById(R.id.seekBarPrefIcon);
        iconView.setImageBitmap(icon);
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);

        valueView = (TextView) view.findViewById(R.id.seekBarPrefValue);
        valueView.setText(String.valueOf(currentValue));

        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
        // The listener comes first: a recycled row still holds the listener of its last preference
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(MAX_VALUE);
        seekBar.setProgress(currentValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentValue = progress;
        valueView.setText(String.valueOf(progress));
        persistInt(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
