/*
 * Stand-in for the Google AdMob SDK's AdRequest (com.google.ads), which no package registry
 * serves. There is no ad service here.
 */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
        NO_FILL
    }
}
