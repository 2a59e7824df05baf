package jp.co.draratro.mc.musicpro.util;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

    @Test
    public void billingInfoIsOnlyTrustedWithAValidSignature() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject unsigned = new JSONObject().put("basic", true);
        assertFalse(CryptUtil.verifySignature(unsigned, context));
        // The app ships no billing public key, so no signature verifies: a paid plan can't be forged.
        JSONObject signed = new JSONObject().put("basic", true).put("musicpro-signature", "AAAA");
        assertFalse(CryptUtil.verifySignature(signed, context));
    }
}
