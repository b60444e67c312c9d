// Stand-in for AdMob (an ad service, not rebuilt here; see README): every load answers with an ad,
// later on the main thread; showing it reports it shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private final String unit;
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};

    private InterstitialAd(String unit) {
        this.unit = unit;
    }

    public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
        Log.i("StandIn", "InterstitialAd loading " + unit);
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("StandIn", "InterstitialAd loaded " + unit);
            callback.onAdLoaded(new InterstitialAd(unit));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("StandIn", "InterstitialAd shown " + unit);
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("StandIn", "InterstitialAd dismissed " + unit);
            callback.onAdDismissedFullScreenContent();
        });
    }
}
