// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package go;

/** Reference tracking for Go-side objects; with no Go side, tracking does nothing. */
public class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }
}
