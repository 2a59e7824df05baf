/*
 * Holds one interval row as column values and writes it back out as JSON. On import it moves the
 * row to a new project id and, except for subtitle intervals, rewrites the path segment that
 * follows "files" so that it holds the new id.
 */
package jp.co.draratro.mc.musicpro.transfer;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.video.model.IntervalType;

import org.json.JSONException;
import org.json.JSONObject;

public class IntervalRecord extends TransferRecord {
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

    public boolean remapProjectAndPath(long oldProjectId, long newProjectId) {
        long preProjID = values.getAsLong("project_id");
        if (preProjID == oldProjectId) {
            // interval_type is read only after the project matches, and it must be present at that
            // point because it is unboxed.
            int intervalType = values.getAsInteger("interval_type");
            if (intervalType == IntervalType.SUBTITLE.getValue()) {
                values.put("project_id", newProjectId);
                return true; // we do not need to correct path for subtitle interval
            }
            values.put("project_id", newProjectId);
            String path = values.getAsString("path");
            if (path != null && path.length() > 0) {
                // replace the path part after "files" with the new project id
                String[] tokens = path.split("/");

                StringBuffer buf =  new StringBuffer();
                // Rebuilds the path token by token. At "files" the new id is appended and i++
                // skips the old segment. With newProjectId 7, "a/files/3/Take_00.wav" becomes
                // "a/files/7/Take_00.wav". A slash follows every token except the last, and a
                // leading slash survives as an empty first token.
                for(int i =0; i < tokens.length; i++) {
                    buf.append(tokens[i]);
                    if(tokens[i].equals("files")) {
                        buf.append("/" + newProjectId);
                        i++;
                    }
                    if (i < tokens.length-1) {
                        buf.append("/");
                    }
                }
                LogUtils.debug("correct interval path " +
                        buf.toString());
                values.put("path", buf.toString());
                return true;
            }
        }
        // False when the project differs. It is also false for a non-subtitle row whose path is
        // null or empty, even though project_id was already updated above.
        return false;
    }
}
