/*
 * Application subclass that only runs the default startup and reports a fixed version code.
 */
package com.milevo.appguard;

import android.app.Application;

public class ApplicationMain extends Application {

    public static int getVersionCode() {
        return 5923062;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
