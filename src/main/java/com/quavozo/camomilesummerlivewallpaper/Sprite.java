/*
 * Draws one layer of the wallpaper from a horizontal strip of equally wide animation frames. The
 * constructor takes motion, timing and behavior from SpriteParameters. With a fixed position the
 * values are used as given. Without one, the sprite starts at a random screen point, and a random
 * trajectory also randomizes scale, speed and frame delay. Each render call advances the frame by
 * wall-clock time, moves the position, may flip the horizontal direction, and draws under a saved
 * and restored canvas transform. A fixed position stores the parameters' own Point, so moving the
 * sprite also changes that Point.
 */
package com.quavozo.camomilesummerlivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class Sprite {
	
	private Bitmap spriteBitmap;

	private int layerID;

	private Point position;
	private Rect drawRect;
	private int yDelta = 0;	//sprite movement per render call
	private int xDelta = 0;
	
	private long timer = 0;
	/**
	 * Milliseconds, compared against System.currentTimeMillis in render; a random trajectory adds
	 * 0 to 49 to the configured delay.
	 */
	private long frameLifeTime = 0; // how long frame has to be active
	private int frameCurrent; // currently displaying
	private int frameCount;
	
	private int tempYDirection = 0; //temporary movement direction, used while tempCounter is positive
	private int tempXDirection = 0;
	private int tempCounter = 0; //how many frames to keep the temporary directions
	
	private int spriteWidth = 0; //of one frame
	private int spriteHeight = 0;

	private Random randomGenerator = new Random();
	private Boolean trajectoryRandom;
	/**
	 * Indexed with nextInt(2): the horizontal speed is multiplied by -1 or 1, so it is reversed in
	 * half of the cases.
	 */
	private int[] directions = {-1,1}; // 1 means positive direction towards right and bottom
	
	private float scaleRatio;
	/**
	 * Sign of each angle step, 1 or -1; only the pendulum ever makes it negative.
	 */
	private int angleRatio;
	private int angleCurrent;
	private boolean pendulum;
	private boolean rotate;
	

	public Sprite(Context context, int layerID, Bitmap bitmap, 
			SpriteParameters params, int screenW, int screenH, float xOffset) {
		super();
		this.layerID = layerID;
		
		scaleRatio = 1.0f;
		if(params.getPosition() != null){ //fixed position
			trajectoryRandom = false;
			position = params.getPosition();
			
			yDelta = params.getGravity();
			xDelta = params.getWind();
			frameLifeTime = params.getDelay();
		}
		else {
			position = new Point(randomGenerator.nextInt(screenW), 
					randomGenerator.nextInt(screenH));
			if(params.isTrajectoryRandom()){
				trajectoryRandom = true;
				// nextInt(6) yields 0 to 5, so the scale runs from 0.5 to 1.0 in tenths; a roll of
				// 3 gives 0.8.
				scaleRatio = (randomGenerator.nextInt(6) + 5) / 10.0f; 
				// Speed is multiplied by a factor in [1, 2) and truncated; gravity 3 with factor
				// 1.4 gives 4.2, stored as 4.
				yDelta = (int)(params.getGravity()*(1+randomGenerator.nextDouble()));
				xDelta = (int)(params.getWind()*(1+randomGenerator.nextDouble()));
				frameLifeTime = params.getDelay() + (randomGenerator.nextInt(50));
			}
			else {
				trajectoryRandom = false;
				yDelta = params.getGravity();
				xDelta = params.getWind();
				frameLifeTime = params.getDelay();
			}
		}
		
		angleRatio = 1;
		frameCurrent = 0;
		
		if(params.getBehavior() != null){
			if(params.getBehavior().equals(Behavior.ROTATE)){
				rotate = true;
			}
			else if(params.getBehavior().equals(Behavior.PENDULUM)){
				pendulum= true;
			}
		}
		
		frameCount = params.getFrames();
		
		drawRect = new Rect(0, 0, 0, 0);
		
		spriteBitmap = bitmap;
		spriteHeight = spriteBitmap.getHeight();
		// Each frame width is the strip width divided by the frame count, rounded; a 250 px strip
		// of 3 frames gives 83.33, stored as 83.
		double frameW = (double)spriteBitmap.getWidth()/frameCount;
		spriteWidth = round(frameW);
		drawRect = new Rect(0, 0, spriteWidth, spriteHeight);
	}
	
	/**
	 * Rounds half up for non-negative input, such as 83.5 to 84; the sprite only passes it widths.
	 */
	private int round(double d){
		int i = (int)d;
	    return d-i < 0.5 ? i : i+1; 
	}
	
	private int getAngleNew(){
		int i = (int)Math.toDegrees(Math.atan2(yDelta, xDelta));
		if(i < 0){
			i += 360;
		}
		return i;
	}

	public void render(Canvas canvas, int xPixelOffset) {
		
		long now = System.currentTimeMillis();
		// The timer starts at 0, so the first call always advances, from frame 0 to frame 1 (or
		// back to 0 with one frame).
		if(now > timer + frameLifeTime){
		    timer = now;
		    frameCurrent ++;
		    if(frameCurrent >= frameCount){
			frameCurrent = 0;
		    }
		}
		
		// Slides the source window along the strip; frame 2 of 83 px frames reads columns 166 to
		// 249.
		drawRect.left = frameCurrent * spriteWidth;
		drawRect.right = drawRect.left + spriteWidth;
		
		// While the counter is positive, the temporary directions set only the sign, at twice the
		// normal speed. With xDelta -3 and tempXDirection 1, x moves +6 per call.
		if(tempCounter > 0){
			position.x += tempXDirection*Math.abs(xDelta)*2;
			position.y += tempYDirection*Math.abs(yDelta)*2;
			tempCounter--;
		}
		else {
			position.x += xDelta;
			position.y += yDelta;
		}
		
		//pendulum swings between -90 and 90 degrees
		if(pendulum){
			// The direction is checked before this call's step of 1 or 2 degrees, so the angle can
			// pass the limits slightly, for example to 91.
			if(angleCurrent >= 90){
				angleRatio = -1;
			}
			else if(angleCurrent <= -90){
				angleRatio = 1;
			}
		}
		
		if(rotate){
			// A rotating sprite only adds positive steps and restarts at 0 after a full turn.
			if(angleCurrent >= 360 || angleCurrent <= -360){
				angleCurrent = 0;
			}
		}
		
		trajectoryRandom();

		// The page offset shifts only the drawn rectangle; the stored position is unchanged.
		Rect destRect = new Rect(position.x + xPixelOffset, position.y,
				position.x + xPixelOffset + spriteWidth, 
				position.y + spriteHeight);
		
		// Save and restore keep this sprite's scale and rotation from affecting later drawing on
		// the same canvas.
		canvas.save();
		
		if(trajectoryRandom){
			// Scales around the sprite's centre, so a smaller sprite stays centred on its place.
			canvas.scale(scaleRatio, scaleRatio, position.x+xPixelOffset+spriteWidth/2, position.y+spriteHeight/2);
		}
		
		if(pendulum || rotate){
			angleCurrent += angleRatio*(randomGenerator.nextInt(2) + 1);
			canvas.rotate(angleCurrent, position.x+xPixelOffset+spriteWidth/2, position.y+spriteHeight/2);
		}
		
		canvas.drawBitmap(spriteBitmap, drawRect, destRect, null);
		
		canvas.restore();

	}
	
	private void trajectoryRandom(){
		// This only fires when the random number in 0 to 49 equals the layer ID, once in 50 calls
		// on average. Layer IDs outside that range never flip.
		if(trajectoryRandom && randomGenerator.nextInt(50) == layerID){
			xDelta *= directions[randomGenerator.nextInt(2)];
		}
	}

	public int getID() {
		return layerID;
	}
	
	/**
	 * Returns the live Point, so changing it moves the sprite.
	 */
	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}
	
	public int getYPosition() {
		return position.y;
	}
	
	public int getXPosition() {
		return position.x;
	}
	
	public void setYPosition(int yNew) {
		position.y = yNew;
	}
	
	public void setXPosition(int xNew) {
		position.x = xNew;
	}
	
	public int getWidth(){
		return spriteWidth;
	}
	
	public int getHeight(){
		return spriteHeight;
	}

	public void setTempYDirection(int tempGravityDirection) {
		this.tempYDirection = tempGravityDirection;
	}

	public void setTempXDirection(int tempWindDirection) {
		this.tempXDirection = tempWindDirection;
	}

	public void setTempCounter(int tempCounter) {
		this.tempCounter = tempCounter;
	}
	
	public int getXDelta() {
		return xDelta;
	}

	public int getYDelta() {
		return yDelta;
	}
	
	public boolean isTrajectoryRandom(){
		return trajectoryRandom;
	}
	
}
