package com.smartcross.app;

import android.content.Context;
import android.util.Log;

/** Plain stand-in for the cross-promotion service: nothing is promoted. */
public final class CrossAppManager {
    private CrossAppManager() {
    }

    public static void init(Context context) {
        Log.i("CrossAppManager", "init");
    }
}
