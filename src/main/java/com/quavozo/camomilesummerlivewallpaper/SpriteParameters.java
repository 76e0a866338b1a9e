/*
 * Holds the mutable settings for one sprite layer, which the Sprite constructor reads once.
 * Gravity and wind are pixel steps per render call on the y and x axes. Delay is milliseconds per
 * animation frame, and frames is the number of equal slices in the bitmap strip.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.graphics.Point;

public class SpriteParameters {
	
	private int frames;
	private int size;
	/**
	 * When null, Sprite picks a random screen position. Otherwise Sprite keeps this exact Point
	 * and moves it as it renders.
	 */
	private Point position;
	private boolean trajectoryRandom;
	/**
	 * Null, or any value other than ROTATE or PENDULUM, leaves the sprite unrotated.
	 */
	private Behavior behavior;
	
	private int delay;
	private int gravity;
	private int wind;

	/**
	 * The defaults give a single frame every 200 ms with no movement. Position and behavior are
	 * null, so Sprite places it at random without rotation.
	 */
	public SpriteParameters() {
		super();
		
		//default values
		frames = 1;
		size = 1;
		trajectoryRandom = false;
		delay = 200;
		gravity = 0;
		wind = 0;
	}
	
	/**
	 * Values are stored unchecked; frames should be positive, because Sprite divides the bitmap
	 * width by it.
	 */
	public SpriteParameters(int frames, int size, Point position,
			boolean trajectoryRandom, Behavior behavior, int delay,
			int gravity, int wind) {
		super();
		this.frames = frames;
		this.size = size;
		this.position = position;
		this.trajectoryRandom = trajectoryRandom;
		this.behavior = behavior;
		this.delay = delay;
		this.gravity = gravity;
		this.wind = wind;
	}

	public int getFrames() {
		return frames;
	}

	public void setFrames(int frames) {
		this.frames = frames;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public void setTrajectoryRandom(boolean trajectoryRandom) {
		this.trajectoryRandom = trajectoryRandom;
	}

	public Behavior getBehavior() {
		return behavior;
	}

	public void setBehavior(Behavior behavior) {
		this.behavior = behavior;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getWind() {
		return wind;
	}

	public void setWind(int wind) {
		this.wind = wind;
	}
	
}
