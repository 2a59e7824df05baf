/*
 * Holds one metronome row as column values, writes every column back out as JSON, and moves the
 * row to a new project id when its stored one matches the old id.
 */
package jp.co.draratro.mc.musicpro.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class MetronomeRecord extends TransferRecord {
    @Override
    public long getId()
    {
        return values.getAsLong("_id");
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();
        for (String key: values.keySet()) {
            obj.put(key, values.get(key));
        }
        return obj;
    }

    public void remapProject(long oldProjectId, long newProjectId) {
        long preProjID = values.getAsLong("project_id");
        // project_id must be present; otherwise the unboxing above throws. A non-matching id
        // leaves the row unchanged.
        if (preProjID == oldProjectId) {
            values.put("project_id", newProjectId);
        }
    }
}
