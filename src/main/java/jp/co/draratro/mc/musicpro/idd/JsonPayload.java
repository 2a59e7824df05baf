package jp.co.draratro.mc.musicpro.idd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic builder for JSON formated payload of log event.
 */
public class JsonPayload {

    private JSONObject payload = new JSONObject();

    /**
     * Clear object reference for garbage collection.
     */
    public void clear() {
        // After this, getPayload returns null and putValue throws a NullPointerException.
        payload = null;
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * Append key-value to payload.
     *
     * @param key  attribute name
     * @param value  attribute value
     */
    public void putValue(String key, Object value) {
        try {
            if (value == null) {
                // JSONObject.put removes the key for a Java null; JSONObject.NULL keeps the key
                // present as a JSON null.
                payload.put(key, JSONObject.NULL);
            } else {
                payload.put(key, value);
            }
        } catch (JSONException e) {
            // A rejected pair, such as a null key or a non-finite number, is skipped after the
            // trace is printed.
            e.printStackTrace();
        }
    }

}
