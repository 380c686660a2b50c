// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package clash;

public abstract class Clash {
    /** Loads nothing: there is no native library in the stand-in. */
    public static void touch() {
    }
}
