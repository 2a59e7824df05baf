/*
 * Base for transfer records. Each record keeps its columns in an Android ContentValues map that
 * subclasses read and rewrite by column name. fromJson copies a JSON object's scalar entries into
 * that map, putValue adds one typed value, and removeId drops the _id column. Each subclass
 * supplies getId and toJson, and the ones shown here read _id and copy every column to JSON.
 */
package jp.co.draratro.mc.musicpro.transfer;

import android.content.ContentValues;

import java.util.Iterator;

import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransferRecord {

    //fields

    protected ContentValues values;

    //constructor
    protected TransferRecord() {
        // The map starts empty, so a subclass's getId or remap methods throw until fromJson or
        // putValue has filled the columns they read.
        values = new ContentValues();
    }

    //getters
    public ContentValues getValues() {
        // Returns the live map, so changes made through it change the record.
        return values;
    }
    abstract public long getId();

    public boolean hasValue(String tag) {
        return values.containsKey(tag);
    }
    //setters
    public void putValue(String tag, Object value) {

        // Only String, Integer, Long, Float, Boolean and Double are stored. Any other type, and
        // null, is ignored without a log entry.
        if(value instanceof String) {
            values.put(tag, (String)value);
        }
        else if(value instanceof Integer) {
            values.put(tag, (Integer)value);
        }
        else if(value instanceof Long) {
            values.put(tag, (Long)value);
        }
        else if(value instanceof Float) {
            values.put(tag, (Float)value);
        }
        else if(value instanceof Boolean) {
            values.put(tag, (Boolean)value);
        }
        else if(value instanceof Double) {
            values.put(tag, (Double)value);
        }
    }

    public void removeId() {
        // Does nothing when there is no _id column.
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
    }

   /**
    * Existing columns with the same key are overwritten. Nested objects, arrays, JSONObject.NULL
    * and other number types are logged and skipped, so those columns stay unset. A JSONException
    * on one key is printed, and the loop moves on to the next key.
    */
   public void fromJson(JSONObject jsonObject)
    {
        try {

            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    Object jsonItem = jsonObject.get(key);
                    if (jsonItem instanceof String) {
                        String value = (String) jsonItem;
                        getValues().put(key,value);
                    }
                    else if (jsonItem instanceof Integer) {
                        Integer value = (Integer) jsonItem;
                        getValues().put(key,value);
                    }
                    else if (jsonItem instanceof Long) {
                        Long value = (Long) jsonItem;
                        getValues().put(key,value);
                    }
                    else if (jsonItem instanceof Float) {
                        Float value = (Float) jsonItem;
                        getValues().put(key,value);
                    }
                    else if (jsonItem instanceof Boolean) {
                        Boolean value = (Boolean) jsonItem;
                        getValues().put(key,value);
                    }
                    else if (jsonItem instanceof Double) {
                        Double value = (Double) jsonItem;
                        getValues().put(key,value);
                    }
                    else {
                        LogUtils.warn("setValueFromJson unhandled type Key: " + key + ",  Value: " + jsonItem);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            LogUtils.error("setValueFromJson e: " + e.getMessage());
        }
    }

    public abstract JSONObject  toJson() throws JSONException;
}
