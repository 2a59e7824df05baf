/*
 * A row kept in the inherited values map, written key by key to JSON, whose project id and track
 * id can be moved together to new ids.
 */
package jp.co.draratro.mc.musicpro.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackData extends TransferRecord {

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
     * Both ids must match for the rewrite. With prevId 5 and trackId 2, a row (5, 2) becomes
     * (newProjectId, newTrackId) and returns true; (5, 4) or (6, 2) stay unchanged and return
     * false, so a caller can tell matches apart.
     */
    public boolean remapTrackIds(long prevId, long trackId, long newProjectId, long newTrackId) {
        long projectId = values.getAsLong("project_id");
        long tId = values.getAsLong("track_id");

        if (projectId == prevId && tId == trackId) {
            values.put("project_id", newProjectId);
            values.put("track_id", newTrackId);
            return true;
        }

        return false;
    }

}
