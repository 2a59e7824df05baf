/*
 * Wraps a Cognito user pool and builds a caching credentials provider from its tokens, pulling the
 * user's sub out of the JWT payload. initUserPool must run before getCredentials and signOut,
 * because both dereference userPool. getCredentials stores the sub in currentSub. getSub returns
 * that value until signOut clears it or a later getCredentials call replaces it. Pool ids, client
 * credentials and region all come from GoogleAuthManager's session manager.
 */
package jp.co.draratro.mc.musicpro.audio.cloud;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.regions.Regions;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CognitoAuthManager {
    /**
     * The text that follows the key sub in compact JSON. Its length, six, is the distance from the
     * start of sub to the start of its value.
     */
    private static final String SUB_JSON_PREFIX = "sub\":\"";
    private static final int SUB_PREFIX_OFFSET = SUB_JSON_PREFIX.length();
    private static final String SERVICE_TAG = "(Service";

    private CognitoUserPool userPool = null;
    private String currentSub = null;

    /**
     * Decodes with Android's URL-safe alphabet and serves as the fallback in getUserIdFromToken.
     */
    public static String decodeBase64Android(String base64Str) {
        final Charset UTF8 = StandardCharsets.UTF_8;
        byte[] decoded = Base64.decode(base64Str, Base64.URL_SAFE);
        return new String(decoded, UTF8);
    }

    /**
     * Uses the basic decoder, which throws IllegalArgumentException on the URL-safe characters -
     * and _.
     */
    public static String decodeBase64Java(String base64Str) {
        final Charset UTF8 = StandardCharsets.UTF_8;
        byte[] decoded = java.util.Base64.getDecoder().decode(base64Str.getBytes(UTF8));
        return new String(decoded, UTF8);
    }

    /**
     * Decodes every dot-separated segment and keeps the last sub found, so a segment without one
     * only logs. A segment that decodes but is not JSON with a sub raises JSONException and is
     * skipped. Any other failure, such as a decode error, retries that segment with the URL-safe
     * decoder and a plain text search.
     */
    public static String getUserIdFromToken(String token) {
        String userId = null;
        String[] split_string = token.split("\\.");
        for (String string : split_string) {
            try {
                String tokenString = CognitoAuthManager.decodeBase64Java(string);
                LogUtils.debug("getUserIdFromToken token decoded");
                JSONObject jwtBody = new JSONObject(tokenString);
                userId = jwtBody.getString("sub");
            } catch (JSONException e) {
                LogUtils.error("no tag \"sub\": " + e);
            } catch (Exception e) {
                LogUtils.error("can not decode token, then retry");
                try {
                    String awsJsonString = CognitoAuthManager.decodeBase64Android(string);
                    LogUtils.debug("getUserIdFromToken error token decoded");
                    // Worked case: for {"sub":"abc"}, indexOf gives 2. The value starts at 2 + 6 =
                    // 8 and ends at the next quote, giving abc. A match at index 0 is not
                    // accepted.
                    int subKeyPosition = awsJsonString.indexOf("sub");
                    if (subKeyPosition > 0) {
                        userId = awsJsonString.substring(
                                subKeyPosition + SUB_PREFIX_OFFSET,
                                awsJsonString.indexOf("\"", subKeyPosition + SUB_PREFIX_OFFSET));
                    }
                } catch (Exception ex) {
                    LogUtils.error("can not decode token: " + ex);
                }
            }
        }
        return userId;
    }

    /**
     * Returns null only when both tokens are null. The logins map keys the id token by the user
     * pool's provider name, built from the region name and the current user's pool id, and
     * setLogins hands that to the provider.
     */
    public CredentialsHolder getCredentials(Context context, String accessToken, String idToken) {
        if (accessToken == null && idToken == null) {
            return null;
        }

        String idPoolId = GoogleAuthManager.getSessionManager().getIdentityPoolId();
        Regions regionId = GoogleAuthManager.getSessionManager().getAwsRegion();
        final CredentialsHolder holder = new CredentialsHolder();
        final CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(
                context,
                idPoolId,
                regionId); // Region
        Map<String, String> logins = new HashMap<>();
        logins.put("cognito-idp." + GoogleAuthManager.getSessionManager().getRegionName() + ".amazonaws.com/"
                        + userPool.getCurrentUser().getUserPoolId()
                , idToken);
        provider.setLogins(logins);
        holder.setProvider(provider);
        // Retrieve Sub
        currentSub = idToken == null ? null : getUserIdFromToken(idToken);
        // The access token is tried when the id token is absent or yields no sub.
        if (currentSub == null) {
            currentSub = getUserIdFromToken(accessToken);
        }
        LogUtils.debug("sub = " + currentSub);

        return holder;
    }

    public String getSub() {
        return currentSub;
    }

    public void initUserPool(Context context) {
        String poolId = GoogleAuthManager.getSessionManager().getUserPoolId();
        String appClientId = GoogleAuthManager.getSessionManager().getCognitoAppClientId();
        String appClientSecret = GoogleAuthManager.getSessionManager().getCognitoAppClientSecret();
        Regions regionId = GoogleAuthManager.getSessionManager().getAwsRegion();

        userPool = new CognitoUserPool(context,
                poolId,
                appClientId,
                appClientSecret,
                regionId);
    }

    /**
     * Signs out the cached current user, if there is one, then reads the user again only to log
     * the result. currentSub is cleared either way.
     */
    public void signOut() {
        CognitoUser currentUser = userPool.getCurrentUser();
        LogUtils.debug("currenct user: " + currentUser);
        if (currentUser != null) {
            LogUtils.debug("currenct user id: " + currentUser.getUserId());
            LogUtils.debug("currenct user pool id: " + currentUser.getUserPoolId());
            currentUser.signOut();

            // Then fetch the current user again
            currentUser = userPool.getCurrentUser();
            LogUtils.debug("currenct user: " + currentUser);
            if (currentUser != null) {
                LogUtils.debug("currenct user id: " + currentUser.getUserId());
            }
        }
        currentSub = null;
    }


    /**
     * Mutable holder for the provider built in getCredentials. The provider stays null until
     * setProvider is called.
     */
    public static class CredentialsHolder {
        private CognitoCachingCredentialsProvider provider = null;

        public CognitoCachingCredentialsProvider getProvider() {
            return provider;
        }

        public void setProvider(CognitoCachingCredentialsProvider provider) {
            this.provider = provider;
        }
    }
}
