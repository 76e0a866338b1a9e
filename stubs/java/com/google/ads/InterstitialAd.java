/*
 * Stand-in for the Google AdMob SDK's InterstitialAd (com.google.ads), which no package registry
 * serves. There is no ad service here: every request answers "no fill", on the main thread, so a
 * listener set after loadAd hears it too; show does nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private AdListener adListener;

    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void show() {
    }
}
