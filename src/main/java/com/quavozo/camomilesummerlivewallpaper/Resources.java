/*
 * Loads and scales the wallpaper's media through one shared instance. LoadResources creates a
 * SoundPool from the raw resources and decodes each drawable whose name contains "sprite". It
 * reads size, frame count and motion settings from the underscore-separated name tokens and scales
 * each bitmap to the screen height. getBitmap decodes a named drawable and center-crops it to fill
 * the screen. Bounds are read first with bitmapOptions, and the pixels are then decoded with
 * purgeable options.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class Resources {
    // resources fields

    public SoundPool soundPool;
    /**
     * Sound pool IDs in R.raw field order; an entry stays 0 if its field could not be read.
     */
    public int soundsIDs[];
    public ArrayList<Bitmap> sprites = new ArrayList<Bitmap>();
    public ArrayList<Bitmap> grounds = new ArrayList<Bitmap>();
    public ArrayList<SpriteParameters> spritesParameters;
    private InputStream is; // general source file stream for different Bitmap extracting functions
    private Options options = new Options(); // general options field
    private Options bitmapOptions = new Options(); // general options field
    /**
     * The single shared instance, created by the first getAnInstance call.
     */
    private static Resources resources = null;

    private Resources() {
    }
    
    public static Resources getAnInstance() {
    	if (resources == null) {
    		resources = new Resources();
    	}
    	return resources;
    }
    
    public boolean LoadResources(Context context, int screenWidth, int screenHeight) {
                     
        // options initialization
        options.inPurgeable = true;
        // In bounds-only mode, decodeStream fills outWidth and outHeight without allocating
        // pixels.
        bitmapOptions.inJustDecodeBounds = true;

        // sounds resources loading
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        
        Field[] fields;
        fields = R.raw.class.getFields();
        soundsIDs = new int[fields.length];        
        
        for (int i = 0; i < fields.length; i++) {
            try {
                // Each raw resource is loaded at priority 1, and the pool plays at most one stream
                // at a time.
                soundsIDs[i] = soundPool.load(context, fields[i].getInt(fields[i]), 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Fresh lists on each call, so reloading replaces earlier sprites instead of appending to
        // them; grounds is left as it is.
        spritesParameters = new ArrayList<SpriteParameters>();
        sprites = new ArrayList<Bitmap>();
        
        try {

            fields = R.drawable.class.getFields();
            
             for (int i = 0; i < fields.length; i++) {
            	 if (fields[i].getName().contains("sprite")) {
                     is = context.getResources().openRawResource(context.getResources().getIdentifier(fields[i].getName(), 
                    		 "drawable", context.getPackageName()));
                     // Names containing "blankstub" skip parsing: they get default parameters and
                     // an unscaled bitmap.
                     if (!fields[i].getName().contains("blankstub")) {
                    	 SpriteParameters spriteParameters = parseSpriteParameters(fields[i].getName(), screenWidth, screenHeight);
                         spritesParameters.add(spriteParameters);
                         BitmapFactory.decodeStream(is, null, bitmapOptions);
                         is.reset(); // back to the start: the pixels are decoded from the same stream
                         // The percent of the screen height the sprite is drawn at, taken from the
                         // "pr" token.
                         int ratioHeight = spriteParameters.getSize();
                         int frames = spriteParameters.getFrames();
                         
                         /*
                          * In normal condition content frameWidth/screenHeight = sourceWidth/sourceHeight, but it would be
                          * sometimes violated because frames could be located not in one line, in that case we try to
                          * find the nearest frameWidth that has integer result by dividing by frames. 
                          */
                         for (int j = 0; j < 101; j++) {
                        	 // The width is the target height times the source aspect, in integer
                        	 // math, reduced by j until it splits evenly into frames. Example:
                        	 // screen height 800, 20 pr, a 400×100 source and 3 frames give height
                        	 // 160 and width 640. 640/3 is not whole, but j = 1 gives 639 = 3 ×
                        	 // 213, so the bitmap becomes 639×160.
                        	 if (isInt(((double)(screenHeight 
                               		 * ratioHeight / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j) / frames))) {
                        		 sprites.add(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), 
                                         screenHeight * ratioHeight / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - j, 
                                         screenHeight * ratioHeight / 100, true));
                                 break;
                        	 }          
                         } 
                         
                         is.close();
                     } else {
                    	 spritesParameters.add(new SpriteParameters());
                    	 sprites.add(BitmapFactory.decodeStream(is, null, options));
                     }
                 }
            }
        } catch (IOException e) {
        	 e.printStackTrace();
        }
        
        // The result is true on every path shown.
        return true;
    }

    public Bitmap getBitmap(Context context, String fileName, int screenWidth, int screenHeight) {
    	
        bitmapOptions.inJustDecodeBounds = true;
                
        Options purgeableOptions = new Options();
        purgeableOptions.inPurgeable = true;
        
        Field[] fields = R.drawable.class.getFields();
        
        for (int i = 0; i < fields.length; i++) {
	       // The first drawable whose name contains fileName supplies the full name, so a part of
	       // a name, such as a prefix, is enough.
	       if (fields[i].getName().contains(fileName)) {
	    	   fileName = fields[i].getName();
	    	   break;
	       }       
        }

        is = context.getResources().openRawResource(context.getResources().getIdentifier(fileName, 
        		"drawable", context.getPackageName()));
        
        Bitmap bitmap = null;

        BitmapFactory.decodeStream(is, null, bitmapOptions);
        // the bounds used up the stream: open it again for the pixels
        is = context.getResources().openRawResource(context.getResources().getIdentifier(fileName, 
        		"drawable", context.getPackageName()));
        
        // Scales so the bitmap covers the screen, then crops the overflow evenly from both sides.
        // Example: screen 1080×1920 (ratio 0.5625) and image 1000×1000 (ratio 1). The screen ratio
        // is smaller, so the image scales to 1920×1920 and 420 pixels are cut from both the left
        // and the right.
        float displayAspectRatio = (float)screenWidth / (float)screenHeight;
        
        float bitmapAspectRatio = (float)bitmapOptions.outWidth / (float)bitmapOptions.outHeight;
        
        if (displayAspectRatio > bitmapAspectRatio) {
        	// Wider screen: match the width and crop top and bottom.
        	bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), screenWidth,
        			(int)(screenWidth / bitmapAspectRatio), true);
        	bitmap = Bitmap.createBitmap(bitmap, 0, (int)(screenWidth / bitmapAspectRatio - screenHeight) / 2,
        			screenWidth, screenHeight);
        } else {
        	bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options),
        			(int)(screenHeight * bitmapAspectRatio), screenHeight, true);
        	bitmap = Bitmap.createBitmap(bitmap, (int)(screenHeight * bitmapAspectRatio - screenWidth) / 2,
        			0, screenWidth, screenHeight);	        		
        }

        return bitmap;

    }

    /**
     * Reads sprite settings from name tokens split on '_', taking the digits before the first
     * lowercase letter as the number. Example: "sprite_4fr_30pr_150ms_2ngr" gives 4 frames, 30
     * percent size, a delay of 150 and gravity -2. The gravity is negated because its token
     * contains "n".
     */
    private SpriteParameters parseSpriteParameters(String spriteFileName, int screenWidth, int screenHeight) { 
        SpriteParameters spriteParameters = new SpriteParameters();
        String[] parts;
        parts = spriteFileName.split("_");
        for (String part : parts) {
            if (part.endsWith("fr")) {
                spriteParameters.setFrames(Integer.valueOf(part.split("[a-z]")[0]));
            } else if (part.endsWith("pr")) {
                spriteParameters.setSize(Integer.valueOf(part.split("[a-z]")[0]));
            } else if (part.endsWith("pos")) {
                String s = part.split("[a-z]")[0];
                spriteParameters.setPosition(new Point(
                		Integer.valueOf(s.split("|")[0]).intValue(),
                		Integer.valueOf(s.split("|")[1]).intValue()));
            } else if (part.equals("tr")) {
                spriteParameters.setTrajectoryRandom(true);
            } else if (part.endsWith("ms")) {
                spriteParameters.setDelay(Integer.valueOf(part.split("[a-z]")[0]));
            } else if (part.endsWith("gr")) {
                if (part.contains("n")) {
                	spriteParameters.setGravity(-Integer.valueOf(part.split("[a-z]")[0]).intValue());
                } else {
                	spriteParameters.setGravity(Integer.valueOf(part.split("[a-z]")[0]).intValue());
                }
            } else if (part.endsWith("wd")) {
                if (part.contains("n")) {
                	spriteParameters.setWind(-Integer.valueOf(part.split("[a-z]")[0]).intValue());
                } else {
                	spriteParameters.setWind(Integer.valueOf(part.split("[a-z]")[0]).intValue());
                }
            } else if (part.equals("rotate")) {
                spriteParameters.setBehavior(Behavior.ROTATE);
            } else if (part.equals("pendulum")) {
                spriteParameters.setBehavior(Behavior.PENDULUM);
            }
        }
        return spriteParameters;
        
    }
    
    private boolean isInt(double d) {
        // True when d has no fractional part; used to find a frame width that divides evenly.
        return (d - (int) d == 0.0);
    }
   
}
