/*
 * Builds the settings screen from the settings XML and disables the overlay checkbox when no
 * "overlay" drawable exists. It also loads an interstitial ad that is shown as soon as it arrives.
 * For each drawable whose name contains "sprite", it cuts the first animation frame and shrinks it
 * to a 100×100 thumbnail. It then adds a SeekBarPreference keyed "animation0", "animation1" and so
 * on to the animations category.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.lang.reflect.Field;

public class SettingsActivity extends PreferenceActivity implements AdListener {

	private InterstitialAd interstitial;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
		
		int overlayID = getResources().getIdentifier("overlay", 
				"drawable", getPackageName());
		
		// getIdentifier returns 0 when the name is not found, so the option is disabled and
		// unchecked.
		if (overlayID == 0) {
			
			((CheckBoxPreference)findPreference("overlay")).setEnabled(false);
			((CheckBoxPreference)findPreference("overlay")).setChecked(false);
		
		}
			
		PreferenceCategory targetCategory = (PreferenceCategory)findPreference("animationsCategory");
		SeekBarPreference seekBarPreference;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		// Create the interstitial
	    interstitial = new InterstitialAd(this, "YOUR_AD_UNIT_ID");

	    // Create ad request
	    AdRequest adRequest = new AdRequest();

	    // Begin loading your interstitial
	    interstitial.loadAd(adRequest);
	    
	    interstitial.setAdListener(this);
		
		int j = 0;

		Field[] fields = R.drawable.class.getFields();

		for (int i = 0; i < fields.length; i++) {

			try {
				if (fields[i].getName().contains("sprite")){

					final String[] parts = fields[i].getName().split("_");
					// Defaults to one frame when the name has no "fr" token, so the whole image
					// becomes the thumbnail.
					int frames = 1;
					for (String part : parts) {
		                if (part.endsWith("fr")) {
		                	frames = Integer.valueOf(part.split("[a-z]")[0]);
		                	break;
		                }
					}			
					BitmapFactory.decodeResource(this.getResources(), fields[i].getInt(i), options);
					// Converts the raw bounds to the decoded size by the target/source density
					// ratio, rounding by adding 0.5. Example: 300×100 at ratio 1.5 gives 450×150,
					// and with 3 frames the first frame is 150×150.
					float densityMultiplier = (float)options.inTargetDensity / (float)options.inDensity;

					int w= (int)(options.outWidth * densityMultiplier + 0.5f);
					int h= (int)(options.outHeight * densityMultiplier + 0.5f);

					Bitmap btm = BitmapFactory.decodeResource(this.getResources(), fields[i].getInt(i));
					btm = Bitmap.createBitmap(btm, 0, 0, w/frames, h);
					btm = Bitmap.createScaledBitmap(btm, 100, 100, false);

					seekBarPreference = new SeekBarPreference(this, btm);
					// Keys follow the order in which sprites are found here, one number per
					// sprite.
					seekBarPreference.setKey("animation" + j);

					j++;

					targetCategory.addPreference(seekBarPreference); 
				}
			} catch (Exception e) {
				// A failing sprite adds no preference and does not use up a key number.
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onDismissScreen(Ad ad) {
	    // Called when an interstitial is closed
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	    // Called when an interstitial has failed to load
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	    // Called before leaving your application as a result of a user action on the current interstitial
	}

	@Override
	public void onPresentScreen(Ad ad) {
	    // Called before an interstitial is displayed
	}
	@Override
	public void onReceiveAd(Ad ad) {
	    // Called when an interstitial has successfully loaded
	    if(ad == interstitial){
	    	// The identity check means only this activity's interstitial is shown when an ad
	    	// loads.
	    	interstitial.show();

	    }
	}
}
