/*
 * Static helpers shared across the app, most of them thin wrappers over SharedPreferences and
 * android.util.Log. Reads go through getPrefString, getString or getLong, each with a fixed
 * default, and every write passes through putPref, which picks the typed editor call from the
 * value's runtime class and commits at once. getDeviceId and getLongValue use the app-wide
 * preference file, which they reach through Welcome.activeInstance, so that instance must be set
 * before they are called. Saved lists are stored as JSON array text, and on Android 13 and later
 * receivers are registered as not exported.
 */
package app.net.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.meldarel.touch.Welcome;
import com.meldarel.touch.base.BaseInfoLocal;

import org.json.JSONArray;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Helpers for preferences, logging, text, number and email checks, saved lists, the device id,
 * time strings, random strings and receivers.
 */
public class AppUtils {
    /**
     * Every log helper writes under this one tag, so the app's lines can be filtered together.
     */
    public static final String TAG = "yoyovpn";
    public static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * The alphabet for randomString: 26 lower-case letters and 10 digits, 36 characters in all.
     */
    public static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    public static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Cache for getDeviceId. It is volatile so that a value stored by one thread is seen by the
     * others.
     */
    public static volatile String deviceId;

    public static void logInfo(String msg) {
        // String.valueOf lets a null message be logged as the text null.
        Log.i(TAG, String.valueOf(msg));
    }
    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
    public static void trackEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static boolean isEmptyText(String text) {
        // Text that holds only whitespace counts as empty, so " \t" gives true.
        return text == null || text.trim().isEmpty();
    }
    public static boolean isNotEmpty(String text) {
        return !isEmptyText(text);
    }
    public static boolean isNullOrEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
    public static boolean textEquals(String a, String b) {
        // Two nulls are equal; a null and any text are not.
        return a == null ? b == null : a.equals(b);
    }
    public static boolean isNumeric(String text) {
        // An optional leading minus followed by one or more digits: "-12" passes, while "+12",
        // "1.5" and "" fail.
        return text != null && text.matches("-?\\d+");
    }
    public static boolean containsItem(String[] items, String item) {
        // A null array gives false. Because contains uses equals, a null item matches a null
        // element.
        return items != null && Arrays.asList(items).contains(item);
    }

    /**
     * True when the address is missing or not of the form name@domain.tld.
     */
    public static boolean isEmailInvalid(String email) {
        return email == null || !EMAIL.matcher(email.trim()).matches();
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn on its own from the 36. A length of 0 gives "", and a negative
        // length throws from the StringBuilder constructor.
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    public static String currentTimeString() {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.US keeps the digits ASCII, and the device's default time zone
        // applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
    public static String getCurrentMonth() {
        return new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
    }
    /**
     * An expiry in epoch milliseconds becomes a date; any other text is shown as it is.
     */
    public static String formatExpireTime(String expireTime) {
        // isNumeric allows a leading minus, so a negative value is still formatted as a date.
        if (!isNumeric(expireTime)) return expireTime;
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(expireTime)));
    }

    public static String getAccountSuffix() {
        // An underscore followed by the SDK level, for example _33 on Android 13.
        return "_" + Build.VERSION.SDK_INT;
    }

    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    public static String getDeviceId() {
        if (deviceId == null) {
            SharedPreferences sp = appPreferences();
            String saved = getPrefString(sp, "device_id");
            // A missing, empty or whitespace-only saved value is replaced with a new id.
            if (isEmptyText(saved)) {
                // A UUID with its hyphens removed: 32 hex characters.
                saved = UUID.randomUUID().toString().replace("-", "");
                // The id is stored before it is cached, so later runs of the app read the same id
                // back.
                putString(sp, "device_id", saved);
            }
            deviceId = saved;
        }
        return deviceId;
    }

    public static SharedPreferences appPreferences() {
        // The file is named by BaseInfoLocal.appName and is reached through
        // Welcome.activeInstance, so that instance must not be null.
        return Welcome.activeInstance.getApplicationContext().getSharedPreferences(BaseInfoLocal.appName, Context.MODE_PRIVATE);
    }
    public static long getLongValue(String key) {
        // A missing key gives 0.
        return getLong(appPreferences(), key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPref(SharedPreferences sp, String key) {
        // A missing key gives null. The unchecked cast takes effect at the caller's assignment, so
        // a value of the wrong type throws ClassCastException there.
        return (T) sp.getAll().get(key);
    }
    public static String getPrefString(SharedPreferences sp, String key) {
        return sp.getString(key, null);
    }
    public static String getString(SharedPreferences sp, String key) {
        // Unlike getPrefString, a missing key gives "" rather than null.
        return sp.getString(key, "");
    }
    public static long getLong(SharedPreferences sp, String key) {
        return sp.getLong(key, 0L);
    }

    @SuppressWarnings("unchecked")
    public static void putPref(SharedPreferences sp, String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        // The typed branches decide how a value is stored. Any other type, such as Float or
        // Double, falls through and is stored as its toString text, and a null value goes to
        // putString(key, null), which removes the key.
        if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes the change before it returns, so a read right after sees the new value; on
        // the main thread the caller waits for the write.
        editor.commit();
    }
    public static void putString(SharedPreferences sp, String key, String value) {
        putPref(sp, key, value);
    }
    public static void putLong(SharedPreferences sp, String key, long value) {
        // The long is boxed to Long and so takes the putLong branch.
        putPref(sp, key, value);
    }

    /**
     * Lists are kept as a JSON array of strings; a missing or unreadable entry gives null.
     */
    public static List<String> getSavedList(SharedPreferences sp, String key) {
        try {
            // Any failure lands in the catch, so a caller must tell null apart from an empty list:
            // the stored text "[]" gives an empty list.
            JSONArray array = new JSONArray(sp.getString(key, null));
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
            return list;
        } catch (Exception e) {
            return null;
        }
    }
    public static void saveList(SharedPreferences sp, String key, List<String> list) {
        // Stored in the form getSavedList reads: ["a","b"] is written as that JSON text.
        putString(sp, key, new JSONArray(list).toString());
    }

    /**
     * Registers for the app's own broadcasts only: the receiver is not exported.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag exists only from API 33 (TIRAMISU). Older releases use the overload without
            // flags.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
    public static void registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Failures are only logged with their message, so the caller cannot tell whether the
        // receiver was registered.
        try {
            registerReceiver(context, receiver, filter);
        } catch (Exception e) {
            logError(e.getMessage());
        }
    }
}
