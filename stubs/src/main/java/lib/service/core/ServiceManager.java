package lib.service.core;

import android.content.Context;
import android.util.Log;

/** Plain stand-in for the background service library: init only notes that it ran. */
public final class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.i("ServiceManager", "init");
    }
}
