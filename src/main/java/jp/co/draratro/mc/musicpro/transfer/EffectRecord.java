/*
 * Holds one effect row as column values copied from JSON, writes every column back out as JSON,
 * and moves the row to new project and interval ids when its current pair matches the old pair.
 */
package jp.co.draratro.mc.musicpro.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectRecord extends TransferRecord {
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
     * Both stored ids must equal the old pair; otherwise nothing changes and false is returned.
     * project_id and interval_id must be present, since ContentValues.getAsLong returns null for a
     * missing key and unboxing that null throws.
     */
    public boolean remapProjectAndInterval(long oldProjectId, long oldIntervalId, long newProjectId, long newIntervalId) {
        long preProjID = values.getAsLong("project_id");
        long preIntervalId = values.getAsLong("interval_id");
        if ((preProjID == oldProjectId) && preIntervalId == oldIntervalId) {
            values.put("project_id", newProjectId);
            values.put("interval_id", newIntervalId);
            return true;
        }
        return false;
    }
}
