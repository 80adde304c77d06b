package com.bralerix.plugin.manager;

import android.util.Log;

/** Plain stand-in for the ad service: no ads are loaded or shown. */
public final class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        Log.i("AdManager", "init");
    }
}
