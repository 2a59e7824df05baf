/*
 * Receives the region lookup reply and writes the region number from its JSON body string into the
 * caller's one-element holder.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import jp.co.draratro.mc.musicpro.util.LogUtils;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;

import org.json.JSONException;
import org.json.JSONObject;

class RegionResponseListener implements AwsApiClient.ApiCallback {
    final ServerSettings serverSettings;
    final int[] region;
    RegionResponseListener(ServerSettings serverSettings, int[] region) {
        this.serverSettings = serverSettings;
        this.region = region;
    }
    @Override
    public void onResponse(JSONObject response) {
        try {
            LogUtils.debug("obj = " + response);
            // The reply's body is itself a JSON string; on any parse failure or missing key,
            // region[0] keeps its preset value.
            JSONObject obj = new JSONObject(response.getString("body"));
            region[0] = obj.getInt("region");
        } catch (JSONException e) {
            LogUtils.error("JSON e : " + e);
        }
    }
}
