/*
 * Wraps an org.json JSONObject so that building and reading JSON never throws to the caller. The
 * put methods ignore failures and return this for chaining, getters return null on failure, and
 * isEmpty treats a null object like an empty one.
 */
package app.net.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBox {

    public JSONObject json;

    public JsonBox() {
        this.json = new JSONObject();
    }

    /**
     * A null, empty or malformed string leaves json null: getString then returns null, isEmpty
     * returns true, and puts are silently dropped.
     */
    public JsonBox(String response) {
        try {
            if (response != null && !response.isEmpty()) {
                json = new JSONObject(response);
            } else {
                json = null;
            }
        } catch (JSONException e) {
            json = null;
        }
    }

    public JsonBox(String key, int value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
        this.json = json;
    }

    public JsonBox(JSONObject response) {
        json = response;
    }

    /**
     * Returns null when the key is missing or its value is not an object, because the failed cast
     * is caught; calling isEmpty on that null throws.
     */
    public JsonBox getJsonObject(String key) {
        JSONObject jsonObject = null;
        JsonBox box = null;
        try {
            jsonObject = (JSONObject) json.get(key);
            box = new JsonBox(jsonObject);
        } catch (Exception e) {

        }
        return box;
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isEmpty() {
        return json == null || json.length() == 0;
    }

    /**
     * Stores the integer as its decimal text, so 7 becomes "7".
     */
    public JsonBox putNumberAsString(String key, int value) {
        try {
            json.put(key, String.valueOf(value));
        } catch (Exception e) {
        }
        return this;
    }

    public JsonBox put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
        return this;
    }

    @Override
    public String toString() {
        try {
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

}
