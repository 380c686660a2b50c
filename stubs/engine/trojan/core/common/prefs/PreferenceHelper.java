// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.common.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/** Writes a setting through the engine's preferences provider (see PreferenceProvider). */
public class PreferenceHelper {
    public static void putBoolean(ContentResolver resolver, Uri uri, String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        resolver.insert(uri, values);
    }
}
