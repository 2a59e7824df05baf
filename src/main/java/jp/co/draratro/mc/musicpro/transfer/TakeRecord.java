/*
 * Holds one take row as column values and writes every column back out as JSON. It moves the row
 * to new project, track and region ids only when all three stored ids match the old ones.
 */
package jp.co.draratro.mc.musicpro.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeRecord extends TransferRecord {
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

    public boolean remapProjectTrackRegion(long oldProjectId, long oldTrackId, long oldRegionId, long newProjectId, long newTrackId, long newRegionId) {
        long preProjID = values.getAsLong("project_id");
        long preTrackId = values.getAsLong("track_id");
        long preRegionId = values.getAsLong("region_id");
        // All three columns must be present, because each is unboxed above. A mismatch in any one
        // of them leaves the row untouched and returns false.
        if (preProjID == oldProjectId && preTrackId == oldTrackId && preRegionId == oldRegionId) {
            values.put("project_id", newProjectId);
            values.put("track_id", newTrackId);
            values.put("region_id", newRegionId);
            return true;
        }
        return false;
    }
}
