package app.net.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBox {

    public JSONObject json;

    public JsonBox() {
        this.json = new JSONObject();
    }

    public JsonBox(String responses) {
        try {
            if (responses != null && !responses.isEmpty()) {
                json = new JSONObject(responses);
            } else {
                json = null;
            }
        } catch (JSONException e) {
            json = null;
        }
    }

    public JsonBox(String intentName, int intentValue) {
        JSONObject json = new JSONObject();
        try {
            json.put(intentName, intentValue);
        } catch (JSONException e) {
        }
        this.json = json;
    }

    public JsonBox(JSONObject response) {
        json = response;
    }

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

    public JsonBox putNumberAsString(String intentName, int intentValue) {
        try {
            json.put(intentName, String.valueOf(intentValue));
        } catch (Exception e) {
        }
        return this;
    }

    public JsonBox put(String intentName, Object intentValue) {
        try {
            json.put(intentName, intentValue);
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
