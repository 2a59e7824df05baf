/*
 * Builds JSON request bodies for cloud audio conversion and sends them through
 * AwsApiClient.requestApiAsync. A cancel request is sent without a response handler. A progress
 * request passes the response body to dispatchProgress, which turns it into a call on the caller's
 * ConvertProgressListener.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import jp.co.draratro.mc.musicpro.data.Project;
import jp.co.draratro.mc.musicpro.ui.viewmodel.SessionViewModel;
import jp.co.draratro.mc.musicpro.util.AwsApiClient;
import jp.co.draratro.mc.musicpro.util.DeviceIdUtils;
import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConvertApi {
    /**
     * Sent as "duration" in every progress request.
     */
    private static final int PROGRESS_DURATION = 20;

    /**
     * A JSONException is only logged, and the request still goes out with the fields set so far.
     */
    public static void cancelConvert(String userId, int projectId, int trackId, int sequence, String operationId) {
        JSONObject postData = new JSONObject();

        try {
            postData.put("sub", userId);
            postData.put("androidId", DeviceIdUtils.getAndroidId());
            postData.put("projectId", projectId);
            postData.put("trackId", trackId);
            postData.put("sequence", sequence);
            postData.put("operationId", operationId);
        } catch (JSONException e) {
            LogUtils.error("cancel body: " + e);
        }

        // The callback is null, so nothing in this class handles the cancel response.
        AwsApiClient.requestApiAsync("api/v1/audio/convert/cancel", postData, null);
    }

    public static void reportConvertProgress(String userId, SessionViewModel.SessionResult session, final ConvertProgressListener delegate) {
        final JSONObject postData = new JSONObject();

        try {
            // The first track supplies both projectId (from getKind) and trackId. If tracks is
            // empty, the exception is caught below, and the request is still sent with no fields
            // set.
            Project currentProj = session.tracks.get(0);
            postData.put("projectId", currentProj.getKind());
            postData.put("trackId", currentProj.getTrackId());
            postData.put("sub", userId);
            // Progress requests always send sequence 0. The session title is sent as operationId.
            postData.put("sequence", 0);
            postData.put("duration", PROGRESS_DURATION);
            postData.put("actions", session.toJsonPaths());
            postData.put("androidId", DeviceIdUtils.getAndroidId());
            postData.put("operationId", session.title);
        } catch (Exception e) {
            LogUtils.error("progress body: " + e);
        }

        AwsApiClient.requestApiAsync("api/v1/audio/convert/progress", postData, jsonBody -> dispatchProgress(delegate, jsonBody));
    }

    /**
     * A null delegate means the response is dropped. A body must contain both "progress" and
     * "action" to be read into an ActionProgress; otherwise the listener gets a fixed error text.
     */
    private static void dispatchProgress(ConvertProgressListener delegate, JSONObject jsonBody) {
        if (delegate != null) {
            if (jsonBody.has("progress") && jsonBody.has("action")) {
                delegate.onProgress(new ActionProgress(jsonBody));
            } else {
                delegate.onProgressError("high quality convert progress error");
            }
        }
    }

    public interface ConvertProgressListener {
        void onProgressError(String errMsg);

        void onProgress(ActionProgress actionProgress);
    }
}
