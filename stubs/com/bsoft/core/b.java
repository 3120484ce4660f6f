// Stand-in for the maker's interstitial ad: serves no ad.
package com.bsoft.core;

import android.content.Context;

public class b {

    private b() {
    }

    public static b a(Context context) {
        return new b();
    }

    /**
     * Sets the ad unit id.
     */
    public b a(String adUnitId) {
        return this;
    }

    public b b(boolean enabled) {
        return this;
    }

    /**
     * Loads the ad: there is none.
     */
    public void a() {
    }

    /**
     * Shows the ad: there is none.
     */
    public void b() {
    }
}
