package com;

/**
 * Stand-in for the ad network's loader call (ads are not rebuilt here). It stands where the app
 * requested an ad; no ad is fetched, so no ad callback ever follows.
 */
public final class PinkiePie {

    private PinkiePie() {
    }

    public static void DianePie() {
        android.util.Log.i("PinkiePie", "ad request skipped: ads are a stand-in");
    }
}
