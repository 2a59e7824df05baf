/*
 * Holds one take-effect-area row as column values, writes every column back out as JSON, and moves
 * the row to a new take id and region id when both of its current ids match the old pair.
 */
package jp.co.draratro.mc.musicpro.transfer;

import org.json.JSONException;
import org.json.JSONObject;

public class TakeEffectAreaRecord extends TransferRecord {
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

    public boolean remapTakeAndRegion(long oldTakeId, long oldRegionId, long newTakeId, long newRegionId) {
        long preTakeId = values.getAsLong("take_id");
        long preRegionId = values.getAsLong("region_id");
        // Only an exact match on both ids changes the row. For example, take 4 with region 9 is
        // remapped only when called with (4, 9, ...); take 4 with region 8 stays as it is and
        // returns false.
        if (preTakeId == oldTakeId && preRegionId == oldRegionId) {
            values.put("take_id", newTakeId);
            values.put("region_id", newRegionId);
            return true;
        }
        return false;
    }
}
