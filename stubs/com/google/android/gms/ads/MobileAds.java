// Stand-in for AdMob (an ad service, not rebuilt here; see README): initialization always completes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public interface InitializationStatus {}

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("StandIn", "MobileAds initialized");
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
