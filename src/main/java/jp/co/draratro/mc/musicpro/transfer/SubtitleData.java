/*
 * A subtitle row kept in the inherited values map, written key by key to JSON, whose project id
 * and interval id can be moved together to new ids.
 */
package jp.co.draratro.mc.musicpro.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleData extends TransferRecord {

    @Override
    public long getId() {
        return values.getAsLong("_id");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        for (String key : values.keySet()) {
            obj.put(key, values.get(key));
        }
        return obj;
    }

    /**
     * Rewrites both ids only when both match, and returns whether it did. With prevId 5 and
     * intervalId 2, a row (5, 2) becomes (newProjectId, newIntervalId); a row (5, 3) stays as it
     * is and returns false.
     */
    public boolean remapIntervalIds(long prevId, long intervalId, long newProjectId, long newIntervalId) {
        long projectId = values.getAsLong("project_id");
        long iId = values.getAsLong("interval_id");

        if (projectId == prevId && iId == intervalId) {
            values.put("project_id", newProjectId);
            values.put("interval_id", newIntervalId);
            return true;
        }

        return false;
    }

}
