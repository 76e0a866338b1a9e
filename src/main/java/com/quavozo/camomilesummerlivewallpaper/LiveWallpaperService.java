/*
 * Runs an animated Android live wallpaper. It collects background drawables whose resource names
 * contain "ground", sorted into portrait and landscape lists, and shows one of them. It either
 * pins a single image chosen in preferences or cycles through them with a fade or slide
 * transition. A Handler loop redraws about every 20 ms, drawing the image, the sprite layer and an
 * optional overlay. Touch input can play a random sound, push nearby sprites away, or swipe to the
 * next or previous image. Preferences are re-read whenever the engine becomes visible or the
 * surface changes.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new ImageEngine(this);
	}

	/**
	 * Engine that owns all wallpaper state; every callback and the draw loop run through the same
	 * Handler, so the fields are shared without locking.
	 */
	class ImageEngine extends Engine {

		private Context context;

		private Bitmap imageCurrent;
		private Bitmap imageNext;
		private Bitmap overlayBitmap;

		/**
		 * Milliseconds between automatic image changes, from the "period" preference in seconds;
		 * swipes set it to 0 so the next drawImage call starts a transition at once.
		 */
		private int changePeriod;
		/**
		 * Transition kind: 2 slides from the right, 3 slides from the left, any other value fades.
		 */
		private int transition;
		/**
		 * Time the current image started showing; drawImage compares it with changePeriod.
		 */
		private long startDraw;

		private AudioManager audioManager;
		private SharedPreferences prefs;
		private ArrayList<Sprite> sprites;
		private boolean resourcesLoaded;
		/**
		 * Cleared on ACTION_DOWN and set once a swipe starts a transition, so one gesture changes
		 * the image at most once.
		 */
		private boolean moved;
		/**
		 * Launcher scroll fraction, used to pan images wider than the screen.
		 */
		private float xOffset;

		private float lastTouchX;
		/**
		 * Pixel scroll offset, subtracted from touch x when hit-testing sprites.
		 */
		private int xPixelOffset;
		/**
		 * Index in imageList of imageNext, the image after the one shown (imageCurrent is the one
		 * before it); it is wrapped into range wherever it is used.
		 */
		private int nextID = 1;
		private int soundCurrent;
		private int displayWidth;
		private int displayHeight;
		private Resources resources;

		/**
		 * True while a still image is shown; false while draw runs a transition.
		 */
		private boolean isStillImage = true;
		/**
		 * Milliseconds spent inside the transition draw methods, summed frame by frame; it drives
		 * the alpha or slide offset and is reset when a transition ends.
		 */
		private long transitionTime = 0;
		/**
		 * Alpha gained per millisecond of transitionTime; full opacity at 255 / 0.125 = 2040 ms.
		 */
		private float speedChange = 0.125f;
		/**
		 * Slide pixels per millisecond of transitionTime; a 720 px wide screen is covered after
		 * 240 ms.
		 */
		private float speedSlideChange = 3.0f;
		private Random randomGenerator = new Random();

		private ArrayList<String> imagePortraitList;
		private ArrayList<String> imageLandscapeList;
		/**
		 * After onSurfaceChanged this refers to one of the two lists above, not to a copy.
		 */
		private ArrayList<String> imageList;

		private Field[] fields;

		private final Handler handler = new Handler();
		/**
		 * One frame of the draw loop; draw reposts it while the wallpaper is visible.
		 */
		private final Runnable iteration = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};
		/**
		 * Kept so onDestroy can cancel a registration still in progress; cleared when it finishes.
		 */
		private AsyncTask<Void, Void, Void> registerTask;

		/**
		 * Reads the transition and period preferences, with "10" seconds becoming 10000 ms. A
		 * non-numeric preference string makes Integer.valueOf throw.
		 */
		public ImageEngine(Context context) {
			this.context = context;
			imageList = new ArrayList<String>();
			imagePortraitList = new ArrayList<String>();
			imageLandscapeList = new ArrayList<String>();
			prefs = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaperService.this);
			transition = Integer.valueOf((prefs.getString("transition", "1")))
					.intValue();
			changePeriod = Integer.valueOf(
					(prefs.getString("period", "10"))).intValue() * 1000;

			resources = Resources.getAnInstance();

			audioManager = (AudioManager) LiveWallpaperService.this
					.getSystemService(AUDIO_SERVICE);

			fields = R.drawable.class.getFields();

			// Keeps drawable names containing "ground" but not "blank_stub", split by "portrait"
			// or "landscape"; a name with neither is dropped. The order follows getFields, which
			// the language does not fix.
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getName().contains("ground")) {
					if (!fields[i].getName().contains("blank_stub")) {
						if (fields[i].getName().contains("portrait")) {
							imagePortraitList.add(fields[i].getName());
						} else if (fields[i].getName().contains("landscape")) {
							imageLandscapeList.add(fields[i].getName());
						}
					}
				}
			}
			// The first automatic change comes changePeriod after construction.
			startDraw = System.currentTimeMillis();
			// Needed for onTouchEvent to be called at all.
			setTouchEventsEnabled(true);
		}

		/**
		 * Runs push registration through GCMRegistrar. checkDevice and checkManifest throw when
		 * the device or manifest cannot use GCM. With no stored id, registration is requested.
		 * With an id the server has not yet recorded, a background task sends the app name,
		 * category and id through ServerUtilities.
		 */
		private void Initialize() {

			GCMRegistrar.checkDevice(getApplicationContext());
			GCMRegistrar.checkManifest(getApplicationContext());

			final String regId = GCMRegistrar
					.getRegistrationId(getApplicationContext());
			// An empty id means no registration is stored on this device.
			if (regId.equals("")) {
				GCMRegistrar.register(getApplicationContext(),
						"YOUR_GCM_SENDER_ID");
			} else {
				if (!GCMRegistrar
						.isRegisteredOnServer(getApplicationContext())) {
					registerTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							ServerUtilities
									.register(
											getApplicationContext(),
											LiveWallpaperService.this
													.getResources().getString(
															R.string.name),
											LiveWallpaperService.this
													.getResources().getString(
															R.string.category),
											regId);

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							registerTask = null;
						}
					};

					// Runs the server call off the main thread.
					registerTask.execute(null, null, null);

				}
			}
		}

		/**
		 * Registration is attempted only when a connection is available; the draw loop starts
		 * either way.
		 */
		public void onCreate(SurfaceHolder surfaceHolder) {

			if (ServerUtilities.isConnectingToInternet(context)) {
				Initialize();
			}
			handler.post(iteration);

		}

		public void onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			if (isVisible()) {
				switch (action) {
				case MotionEvent.ACTION_DOWN: {

					float offsetX = xPixelOffset;
					// How far a tap reaches sprites: width plus a fifth of height, e.g. 720 + 1280
					// / 5 = 976 on a 720x1280 screen.
					int boundsX = displayWidth + displayHeight / 5;

					// Only taps inside the central box from one third to 0.6 of each dimension
					// play a sound, and only when sounds are enabled.
					if ((event.getX() > ((displayWidth) / 3))
							&& (event.getX() < displayWidth * 0.6)
							&& (event.getY() > ((displayHeight) / 3))
							&& (event.getY() < displayHeight * 0.6)
							&& (prefs.getBoolean("soundsEnabled",
									true))) {
						float streamVolumeMax = audioManager
								.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
						// Integer division comes first: volumeLevel 50 gives 5, and with a maximum
						// of 7 the volume is 5 * 7 / 100 = 0.35.
						float streamVolume = (prefs.getInt(
								"volumeLevel", 50) / 10)
								* streamVolumeMax / 100;
						// The sound pool is used only after LoadResources reported success.
						if (resourcesLoaded) {
							soundCurrent = resources.soundPool
									.play(resources.soundsIDs[randomGenerator
											.nextInt(resources.soundsIDs.length)],
											streamVolume, streamVolume, 1, 0,
											1f);
						}
					}

					// Records where a possible swipe began, for ACTION_UP.
					moved = false;
					lastTouchX = event.getX();

					if ((sprites != null) && (sprites.size() > 0)) {

						// Only sprites with random trajectories react. Four quadrant tests around
						// the touch point check the sprite's centre; the first match pushes it
						// away from the finger for 20 counter ticks, and continue keeps it to one
						// push per sprite.
						for (Sprite sprite : sprites) {
							if (sprite.isTrajectoryRandom()) {
								// Centre above-left of the touch: move up and left.
								if ((sprite.getXPosition()
										+ (sprite.getWidth() / 2) > event
										.getX() - offsetX - boundsX)
										&& sprite.getXPosition()
												+ (sprite.getWidth() / 2) < event
													.getX()
													- offsetX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) > event
													.getY()
													- boundsX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) < event
													.getY()) {
									sprite.setTempCounter(20);
									sprite.setTempYDirection(-1);
									sprite.setTempXDirection(-1);
									continue;
								}

								// Centre above-right of the touch: move up and right.
								if ((sprite.getXPosition()
										+ (sprite.getWidth() / 2) < event
										.getX() - offsetX + boundsX)
										&& sprite.getXPosition()
												+ (sprite.getWidth() / 2) > event
													.getX()
													- offsetX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) > event
													.getY()
													- boundsX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) < event
													.getY()) {
									sprite.setTempCounter(20);
									sprite.setTempYDirection(-1);
									sprite.setTempXDirection(1);
									continue;
								}

								// Centre below-right of the touch, with a fixed 200 px vertical
								// reach instead of boundsX: move down and right.
								if ((sprite.getXPosition()
										+ (sprite.getWidth() / 2) < event
										.getX() - offsetX + boundsX)
										&& sprite.getXPosition()
												+ (sprite.getWidth() / 2) > event
													.getX()
													- offsetX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) < event
													.getY() + 200f
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) > event
													.getY()) {
									sprite.setTempCounter(20);
									sprite.setTempYDirection(1);
									sprite.setTempXDirection(1);
									continue;
								}

								// Centre below-left of the touch: move down and left.
								if ((sprite.getXPosition()
										+ (sprite.getWidth() / 2) > event
										.getX() - offsetX - boundsX)
										&& sprite.getXPosition()
												+ (sprite.getWidth() / 2) < event
													.getX()
													- offsetX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) < event
													.getY() + boundsX
												&& sprite.getYPosition()
														+ (sprite.getHeight() / 2) > event
													.getY()) {
									sprite.setTempCounter(20);
									sprite.setTempYDirection(1);
									sprite.setTempXDirection(-1);
								}
							}
						}
					}
				}
					break;
				case MotionEvent.ACTION_UP:
					// Swipes change images only when no fixed image is chosen (listNames below 0),
					// sliding is enabled, this gesture has not swiped yet and portrait images
					// exist.
					if (((Integer.valueOf(prefs.getString(
							"listNames", "-1")).intValue() < 0)
							&& (prefs.getBoolean("slidingEnabled",
									true)) && (!moved) && (imagePortraitList
								.size() != 0)))
						if ((event.getX() - lastTouchX) < -100) {
							handler.removeCallbacks(iteration);
							// Index wrap: with 5 images, -1 becomes 4, 6 becomes 1 and 5 becomes
							// 0. Width: with no landscape images it is the smaller screen side,
							// with no portrait images twice the width, otherwise the width.
							imageNext = resources.getBitmap(
									context,
									imageList
											.get(nextID < 0 ? imageList.size()
													+ nextID
													: nextID > imageList.size() ? nextID
															- imageList.size()
															: (nextID == imageList
																	.size()) ? 0
																	: nextID),
									imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
											: displayWidth)
											: (imagePortraitList.size() == 0 ? displayWidth * 2
													: displayWidth),
									displayHeight);
							transition = 2;
							moved = true;
							isStillImage = true;
							changePeriod = 0;
							handler.post(iteration);
						} else if ((event.getX() - lastTouchX) > 100) {
							handler.removeCallbacks(iteration);
							if (nextID - 2 < 0) {
								nextID = imageList.size() + (nextID - 2);
							} else {
								nextID = nextID - 2;
							}
							imageNext = resources.getBitmap(
									context,
									imageList
											.get(nextID < 0 ? imageList.size()
													+ nextID
													: nextID > imageList.size() ? nextID
															- imageList.size()
															: (nextID == imageList
																	.size()) ? 0
																	: nextID),
									imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
											: displayWidth)
											: (imagePortraitList.size() == 0 ? displayWidth * 2
													: displayWidth),
									displayHeight);
							transition = 3;
							moved = true;
							isStillImage = true;
							changePeriod = 0;
							handler.post(iteration);
						}
					break;
				}
			}
			super.onTouchEvent(event);
		}

		/**
		 * Locks the surface, paints black, then the pinned image or the cycling image or
		 * transition, then sprites and the overlay. The canvas is always posted back in finally.
		 */
		private void draw() {
			Canvas canvas = null;
			SurfaceHolder holder = getSurfaceHolder();
			long timeStarted = System.currentTimeMillis();
			try {
				canvas = holder.lockCanvas();
				// lockCanvas returns null when the surface is not ready; the frame is skipped but
				// the loop still reschedules.
				if (canvas != null) {
					canvas.drawColor(Color.BLACK);
					if (Integer.valueOf(
							prefs.getString("listNames", "-1"))
							.intValue() > -1) {
						// A portrait-only set on a landscape screen is centred horizontally;
						// otherwise the image pans with xOffset.
						if ((imageLandscapeList.size() == 0)
								& (displayWidth > displayHeight)) {
							canvas.drawBitmap(imageCurrent,
									(displayWidth - imageCurrent.getWidth()) / 2,
									0, null);

						} else {
							canvas.drawBitmap(imageCurrent, -(xOffset
									* (imageCurrent.getWidth() - displayWidth)),
									0, null);
						}
					} else {
						if (!isStillImage) {
							// When a transition reports completion, imageNext becomes current, nextID
							// advances with wraparound and the image there is preloaded as imageNext.
							// The preference values replace any swipe override of transition and
							// changePeriod.
							if (drawTransition(canvas)) {
								transitionTime = 0;
								isStillImage = true;
								imageCurrent = imageNext;
								if (nextID + 1 == imageList.size()) {
									nextID = 0;
								} else {
									nextID = nextID + 1;
								}
								imageNext = resources.getBitmap(
										context,
										imageList
												.get(nextID < 0 ? imageList
														.size() + nextID
														: nextID > imageList
																.size() ? nextID
																- imageList
																		.size()
																: (nextID == imageList
																		.size()) ? 0
																		: nextID),
										imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
												: displayWidth)
												: (imagePortraitList.size() == 0 ? displayWidth * 2
														: displayWidth),
										displayHeight);

								transition = Integer.valueOf(prefs.getString(
										"transition", "1"));
								changePeriod = Integer.valueOf(
										(prefs.getString("period", "10")))
										.intValue() * 1000;
							}
						} else {
							drawImage(canvas);
						}
					}
					// sprites stays null until addObjects has run.
					if (sprites != null) {
						renderLayer(canvas);
					}
					// The overlay is centred by shifting it half its size difference with the
					// screen.
					if (prefs.getBoolean("overlay", false)) {
						canvas.drawBitmap(overlayBitmap, -(overlayBitmap
								.getWidth() - displayWidth) / 2, -(overlayBitmap
								.getHeight() - displayHeight) / 2, null);
					}
				}
			} finally {
				if (canvas != null) {
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Keeps frames about 20 ms apart: an 8 ms frame waits 12 ms, and a frame over 20 ms
			// reposts at once.
			long delta = 20L - (System.currentTimeMillis() - timeStarted);
			delta = delta < 0 ? 0 : delta;
			// Removes any other pending post of iteration, from touch or visibility callbacks, so
			// only one loop runs.
			handler.removeCallbacks(iteration);
			if (isVisible()) {
				handler.postDelayed(iteration, delta);
			}
		}

		/**
		 * Wraps each sprite that has left the screen in its direction of travel to the opposite
		 * edge, at a random position along the other axis. For example, one falling past
		 * displayHeight restarts at -height. Random.nextInt needs positive displayWidth and
		 * displayHeight.
		 */
		private void renderLayer(Canvas canvas) {
			for (Sprite sprite : sprites) {
				if (sprite.getYPosition() > displayHeight
						&& sprite.getYDelta() > 0) {
					sprite.setYPosition(-sprite.getHeight());
					sprite.setXPosition((randomGenerator.nextInt(displayWidth)));
				} else if (sprite.getYPosition() < -sprite.getHeight()
						&& sprite.getYDelta() < 0) {
					sprite.setYPosition(displayHeight);
					sprite.setXPosition((randomGenerator.nextInt(displayWidth)));
				}
				if (sprite.getXPosition() > displayWidth
						&& sprite.getXDelta() > 0) {
					sprite.setXPosition(-sprite.getWidth());
					sprite.setYPosition((randomGenerator
							.nextInt(displayHeight)));
				} else if (sprite.getXPosition() < -sprite.getWidth()
						&& sprite.getXDelta() < 0) {
					sprite.setXPosition(displayWidth);
					sprite.setYPosition((randomGenerator
							.nextInt(displayHeight)));
				}
				sprite.render(canvas, 0);
			}
		}

		/**
		 * Rebuilds the sprite list from scratch: for sprite type i it adds the count in preference
		 * "animation" + i, SeekBarPreference.DEFAULT_ANIMATIONS (10) by default.
		 */
		private void addObjects() {
			sprites = new ArrayList<Sprite>();

			for (int i = 0; i < resources.sprites.size(); i++) {
				for (int j = 0; j < prefs
						.getInt("animation" + i, SeekBarPreference.DEFAULT_ANIMATIONS); j++) {
					sprites.add(new Sprite(
							LiveWallpaperService.this.getApplicationContext(),
							i, resources.sprites.get(i),
							resources.spritesParameters.get(i), displayWidth,
							displayHeight, 0));
				}
			}
		}

		/**
		 * When shown, it re-reads preferences so setting changes take effect, reloads the images,
		 * overlay and sprites, and restarts the loop. When hidden, it stops the playing sound and
		 * the loop.
		 */
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				prefs = PreferenceManager
						.getDefaultSharedPreferences(LiveWallpaperService.this);
				transition = Integer.valueOf((prefs.getString("transition", "1")))
						.intValue();
				if (Integer.valueOf(
						prefs.getString("listNames", "-1"))
						.intValue() > -1) {
					// The pinned index from listNames selects from imageLandscapeList when that
					// list has entries, otherwise from imageList.
					imageCurrent = resources.getBitmap(
							context,
							imageLandscapeList.size() == 0 ? imageList
									.get(Integer
											.valueOf(prefs.getString(
													"listNames",
													"-1")).intValue())
									: imageLandscapeList.get(Integer.valueOf(
											prefs.getString(
													"listNames",
													"-1")).intValue()),
							imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
									: displayWidth)
									: (displayHeight > displayWidth ? displayWidth * 2
											: displayWidth), displayHeight);
				} else {
					imageCurrent = resources
							.getBitmap(
									LiveWallpaperService.this
											.getApplicationContext(),
									imageList.get((nextID + imageList.size() - 1) % imageList.size()),
									imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
											: displayWidth)
											: (imagePortraitList.size() == 0 ? displayWidth * 2
													: displayWidth),
									displayHeight);
					imageNext = resources.getBitmap(
							context,
							imageList.get(nextID % imageList.size()),
							imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
									: displayWidth)
									: (imagePortraitList.size() == 0 ? displayWidth * 2
											: displayWidth), displayHeight);
				}

				if (prefs.getBoolean("overlay", false)) {
					overlayBitmap = resources.getBitmap(
							LiveWallpaperService.this.getApplicationContext(),
							"overlay", displayWidth, displayHeight);
				}

				if (prefs.getBoolean("animationsEnabled", true)) {

					// A null sprite list means resources were never loaded.
					if (resources.sprites == null) {

						resourcesLoaded = resources.LoadResources(
								LiveWallpaperService.this
										.getApplicationContext(), displayWidth,
								displayHeight);
					}
					addObjects();
				} else {
					if (sprites != null) {
						sprites.clear();
					}
				}
				handler.post(iteration);
			} else {
				if (resourcesLoaded) {
					resources.soundPool.stop(soundCurrent);
				}
				handler.removeCallbacks(iteration);
			}
		}

		/**
		 * Stores scroll offsets for image panning and sprite hit-testing.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			this.xOffset = xOffset;
			this.xPixelOffset = xPixelOffset;
		}

		/**
		 * Records the new size, loads resources for it, picks the image list for the orientation,
		 * reloads the bitmaps and restarts the loop.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			displayWidth = width;
			displayHeight = height;

			resourcesLoaded = resources.LoadResources(
					LiveWallpaperService.this.getApplicationContext(),
					displayWidth, displayHeight);

			prefs = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaperService.this);
			transition = Integer.valueOf((prefs.getString("transition", "1")))
					.intValue();

			// If only one list has images it is used; with both, the portrait list serves tall
			// screens and the landscape list wide ones.
			if (imagePortraitList.size() == 0) {
				imageList = imageLandscapeList;
			} else if (imageLandscapeList.size() == 0) {
				imageList = imagePortraitList;
			} else if (width < height) {
				imageList = imagePortraitList;
			} else {
				imageList = imageLandscapeList;
			}
			// The lists may differ in size, so nextID is wrapped into the one now in use.
			nextID = nextID % imageList.size();

			prefs = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaperService.this);
			transition = Integer.valueOf((prefs.getString("transition", "1")))
					.intValue();

			if (Integer.valueOf(
					prefs.getString("listNames", "-1"))
					.intValue() > -1) {
				imageCurrent = resources.getBitmap(
						context,
						imageLandscapeList.size() == 0 ? imageList
								.get(Integer.valueOf(
										prefs.getString(
												"listNames",
												"-1")).intValue())
								: imageLandscapeList.get(Integer.valueOf(
										prefs.getString(
												"listNames",
												"-1")).intValue()),
						imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
								: displayWidth)
								: (displayHeight > displayWidth ? displayWidth * 2
										: displayWidth), displayHeight);
			} else {
				imageCurrent = resources
						.getBitmap(
								LiveWallpaperService.this
										.getApplicationContext(),
								imageList.get((nextID + imageList.size() - 1) % imageList.size()),
								imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
										: displayWidth)
										: (imagePortraitList.size() == 0 ? displayWidth * 2
												: displayWidth), displayHeight);
				imageNext = resources.getBitmap(
						context,
						imageList.get(nextID % imageList.size()),
						imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight
								: displayWidth)
								: (imagePortraitList.size() == 0 ? displayWidth * 2
										: displayWidth), displayHeight);
			}

			if (prefs.getBoolean("overlay", false)) {
				overlayBitmap = resources.getBitmap(
						LiveWallpaperService.this.getApplicationContext(),
						"overlay", displayWidth, displayHeight);
			}

			// Sprites are only cleared here; they are built in onVisibilityChanged.
			if (!prefs.getBoolean("animationsEnabled", true)) {
				if (sprites != null) {
					sprites.clear();
				}
			}
			handler.post(iteration);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops the last sound started by a tap before the surface goes away.
			if (resourcesLoaded) {
				resources.soundPool.stop(soundCurrent);
			}
			handler.removeCallbacks(iteration);
		}

		@Override
		public void onDestroy() {
			if (resourcesLoaded) {
				resources.soundPool.stop(soundCurrent);
			}
			System.gc();

			handler.removeCallbacks(iteration);
			if (registerTask != null) {
				registerTask.cancel(true);
			}

			// Push registration cleanup runs only for the real wallpaper, not the preview.
			if (!(isPreview())) {
				GCMRegistrar.onDestroy(getApplicationContext());

			}
		}

		/**
		 * Draws the still image in one of three layouts, then checks whether changePeriod has
		 * passed. With 10000 ms, the transition starts on the first frame more than 10 s after
		 * startDraw, and startDraw is reset.
		 */
		private void drawImage(Canvas canvas) {
			if (imagePortraitList.size() == 0) {
				// Landscape-only images: pan horizontally with xOffset and centre vertically.
				canvas.drawBitmap(
						imageCurrent,
						-(xOffset * (imageCurrent.getWidth() - displayWidth)),
						-(imageCurrent.getHeight() - displayHeight) / 2, null);
			} else if ((imageLandscapeList.size() == 0)
					& (displayWidth > displayHeight)) {
				canvas.drawBitmap(imageCurrent,
						(displayWidth - imageCurrent.getWidth()) / 2, 0, null);
			} else {
				canvas.drawBitmap(imageCurrent, 0, 0, null);
			}
			long endDraw = System.currentTimeMillis();
			if (endDraw - startDraw > changePeriod) {
				startDraw = endDraw;
				isStillImage = false;
			}
		}

		/**
		 * Dispatches on transition and returns true once the transition has finished.
		 */
		private boolean drawTransition(Canvas canvas) {
			boolean res = false;
			switch (transition) {
			case 1:
				res = drawFadeTransition(canvas);
				break;
			case 2:
				res = drawRightSlideTransition(canvas);
				break;
			case 3:
				res = drawLeftSlideTransition(canvas);
				break;
			default:
				res = drawFadeTransition(canvas);
				break;
			}
			return res;
		}

		private boolean drawFadeTransition(Canvas canvas) {
			long start = System.currentTimeMillis();
			// Alpha grows with measured draw time; e.g. transitionTime 800 gives ceil(800 * 0.125)
			// = 100, capped at 255.
			int alpha = (int) Math.ceil(transitionTime * speedChange);

			if (alpha > 255) {
				alpha = 255;
			}

			Paint imageCurrentPaint = new Paint();
			imageCurrentPaint.setAlpha(255 - alpha);

			Paint imageNextPaint = new Paint();

			imageNextPaint.setAlpha(alpha);

			if ((imageLandscapeList.size() == 0) & (displayWidth > displayHeight)) {
				canvas.drawBitmap(imageCurrent,
						(displayWidth - imageCurrent.getWidth()) / 2, 0,
						imageCurrentPaint);
				canvas.drawBitmap(imageNext,
						(displayWidth - imageCurrent.getWidth()) / 2, 0,
						imageNextPaint);
			} else if (imagePortraitList.size() == 0) {
				canvas.drawBitmap(
						imageCurrent,
						-(xOffset * (imageCurrent.getWidth() - displayWidth)),
						-(imageCurrent.getHeight() - displayHeight) / 2,
						imageCurrentPaint);
				canvas.drawBitmap(
						imageNext,
						-(xOffset * (imageNext.getWidth() - displayWidth)),
						-(imageNext.getHeight() - displayHeight) / 2,
						imageNextPaint);

			} else {
				canvas.drawBitmap(imageCurrent, 0, 0, imageCurrentPaint);
				canvas.drawBitmap(imageNext, 0, 0, imageNextPaint);
			}
			transitionTime += System.currentTimeMillis() - start;
			// The fade ends on the frame where alpha reaches 255.
			return alpha == 255;
		}

		/**
		 * Slides imageNext in from the right edge only in the default layout, where x =
		 * displayWidth - offset (transitionTime 100 gives offset 300). The other two layouts draw
		 * one frame and report completion at once.
		 */
		private boolean drawRightSlideTransition(Canvas canvas) {
			boolean res = true;
			if ((imageLandscapeList.size() == 0) & (displayWidth > displayHeight)) {
				canvas.drawBitmap(imageNext,
						(displayWidth - imageCurrent.getWidth()) / 2, 0, null);
			} else if (imagePortraitList.size() == 0) {
				canvas.drawBitmap(
						imageCurrent,
						-(xOffset * (imageCurrent.getWidth() - displayWidth)),
						-(imageCurrent.getHeight() - displayHeight) / 2, null);
			} else {
				long start = System.currentTimeMillis();
				int offset = (int) Math.ceil(transitionTime
						* speedSlideChange);
				if (offset > displayWidth) {
					offset = displayWidth;
				}
				canvas.drawBitmap(imageCurrent, 0, 0, null);
				canvas.drawBitmap(imageNext, displayWidth - offset, 0, null);

				transitionTime += System.currentTimeMillis() - start;
				// Done when the offset has been capped at displayWidth.
				return offset == displayWidth;
			}
			return res;
		}

		/**
		 * Same as the right slide, but imageNext enters from the left at x = -displayWidth +
		 * offset, ending at 0.
		 */
		private boolean drawLeftSlideTransition(Canvas canvas) {
			boolean res = true;
			if ((imageLandscapeList.size() == 0) & (displayWidth > displayHeight)) {
				canvas.drawBitmap(imageNext,
						(displayWidth - imageCurrent.getWidth()) / 2, 0, null);
			} else if (imagePortraitList.size() == 0) {
				canvas.drawBitmap(
						imageCurrent,
						-(xOffset * (imageCurrent.getWidth() - displayWidth)),
						-(imageCurrent.getHeight() - displayHeight) / 2, null);
			} else {
				long start = System.currentTimeMillis();
				int offset = (int) Math.ceil(transitionTime
						* speedSlideChange);
				if (offset > displayWidth) {
					offset = displayWidth;
				}
				canvas.drawBitmap(imageCurrent, 0, 0, null);
				canvas.drawBitmap(imageNext, -displayWidth + offset, 0, null);

				transitionTime += System.currentTimeMillis() - start;
				return offset == displayWidth;
			}

			return res;
		}
	}
}
