/*
 * Holds one track row as column values and writes it back out as JSON. It remaps the row's project
 * id and gives orchestra tracks a pitch_on value of 0 when the imported data has none.
 */
package jp.co.draratro.mc.musicpro.transfer;

import jp.co.draratro.mc.musicpro.setting.TrackType2;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackRecord extends TransferRecord {

    public TrackRecord() {

    }
    @Override
    public long getId() {
        return values.getAsLong("_id");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        for (String key: values.keySet()) {
            obj.put(key, values.get(key));
        }
        return obj;
    }

    /**
     * Returns true only when the stored project_id equals oldProjectId and the row was moved.
     */
    public boolean remapProject(long oldProjectId, long newProjectId) {
        long preProjID = values.getAsLong("project_id");
        if (preProjID == oldProjectId) {
            values.put("project_id", newProjectId);
            return true;
        }
        return false;
    }

    public void setDefaultPitchOn() {
        // The && short-circuits, so track_type_id is read only when pitch_on is absent. In that
        // case it must be present. A value that already exists is never overwritten.
        if (!values.containsKey("pitch_on") && values.getAsInteger("track_type_id") == TrackType2.TRACK_TYPE_ORCHESTRA.getId()) {
            values.put("pitch_on", 0);
        }
    }
}
