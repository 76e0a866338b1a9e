/*
 * Stand-in for the Google AdMob SDK's AdListener (com.google.ads), which no package registry
 * serves. There is no ad service here.
 */
package com.google.ads;

public interface AdListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
