/*
 * Holds an immutable id, label and float weight, read back as index, label and gain. toString
 * serializes the fields with a new Gson on each call, e.g. {"id":1,"text":"Low","weight":0.5}.
 */
package jp.co.draratro.mc.musicpro.setting;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

public class ValueRecord {

    private final int id;
    private final String text;
    private final float weight;
    public ValueRecord(int id, String text, float weight) {
        this.id = id;
        this.text = text;
        this.weight = weight;

    }

    public String getLabel() {
        return text;
    }

    public float getGain() {
        return weight;
    }

    public int getIndex() {
        return id;
    }

    @Override
    @NonNull
    public String toString() {
        return new Gson().toJson(this);
    }
}
