package app.startup;

import android.app.Application;

import trojan.core.Globals;

/**
 * Sets up what the app needs before any screen opens: the VPN engine's paths under the app's
 * files folder.
 */
public class StartupInstaller {
    public static void install(Application app) {
        Globals.Init(app);
    }
}
