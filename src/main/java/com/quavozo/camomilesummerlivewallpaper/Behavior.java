/*
 * Sprite motion modes, set from "rotate" or "pendulum" name tokens.
 */
package com.quavozo.camomilesummerlivewallpaper;

enum Behavior { 
	
	ROTATE, PENDULUM;
	
}
