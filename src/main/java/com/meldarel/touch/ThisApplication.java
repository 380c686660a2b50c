/*
 * Hands the application to StartupInstaller.install as soon as the base context is attached, so
 * this runs before the application's onCreate.
 */
package com.meldarel.touch;

import android.app.Application;
import android.content.Context;

import app.startup.StartupInstaller;

public class ThisApplication extends Application {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        StartupInstaller.install(this);
    }
}
