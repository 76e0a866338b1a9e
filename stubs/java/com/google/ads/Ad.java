/*
 * Stand-in for the Google AdMob SDK's Ad (com.google.ads), which no package registry serves.
 * There is no ad service here.
 */
package com.google.ads;

public interface Ad {
}
