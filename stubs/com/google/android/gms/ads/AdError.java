// Stand-in for AdMob (an ad service, not rebuilt here; see README).
package com.google.android.gms.ads;

public class AdError {}
