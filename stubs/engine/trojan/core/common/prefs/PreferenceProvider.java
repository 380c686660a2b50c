// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.common.prefs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * Keeps the engine's settings (content://com.meldarel.yoyovpn/preferences) in SharedPreferences.
 * Each key of an insert or update is stored as a boolean; a query lists every stored key and value.
 */
public class PreferenceProvider extends ContentProvider {
    public static final String PREFS_NAME = "engine_preferences";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : values.keySet()) {
            editor.putBoolean(key, values.getAsBoolean(key));
        }
        editor.apply();
        return values.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
