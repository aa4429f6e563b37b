/*
 * Tests the Huawei integrity path under Robolectric. requestJws is called with an activity, a
 * nonce and a listener, and each test idles the main looper before checking what arrived.
 * AstraHuaweiDiagnostic's responseFailure and isDiagnostic are then checked against fixed strings.
 * The answers and failures lists are filled only by the shared listener, and they start empty in
 * every test because JUnit builds a new instance for each test.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AstraHuaweiIntegrityTest {
    private final List<String> answers = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    /**
     * Records every callback, so a test can assert exactly what arrived; both lists staying empty
     * means the listener was never called.
     */
    private final AstraHuaweiIntegrityProvider.Listener listener =
            new AstraHuaweiIntegrityProvider.Listener() {
                @Override
                public void onFailure(String reason) {
                    failures.add(reason);
                }

                @Override
                public void onJws(String jws) {
                    answers.add(jws);
                }
            };

    @Test
    public void requestJwsAnswersAcceptedJwsForTheCallersNonce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 32 bytes all set to 0x5a, so the payload's nonce must equal the standard Base64 of
        // exactly these bytes.
        byte[] nonce = new byte[32];
        Arrays.fill(nonce, (byte) 0x5a);

        AstraHuaweiIntegrityProvider.requestJws(activity, nonce, listener);
        // The answer is posted to the main looper, so the lists stay empty until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ArrayList<String>(), failures);
        assertEquals(1, answers.size());
        String jws = answers.get(0);
        assertNull(AstraHuaweiDiagnostic.responseFailure(jws));
        // The middle JWS segment is the payload, decoded with the URL-safe alphabet, while the
        // nonce inside it is compared in standard Base64.
        JSONObject payload = new JSONObject(new String(
                Base64.getUrlDecoder().decode(jws.split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(nonce), payload.getString("nonce"));
        assertEquals(AstraHuaweiIntegrityConfig.APP_ID, payload.getString("appId"));
    }

    @Test
    public void shortNonceFailsLocallyAndDestroyedActivityHearsNothing() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

        // The 15-byte nonce is reported synchronously, before any looper idling, as
        // HUAWEI_UNAVAILABLE.
        AstraHuaweiIntegrityProvider.requestJws(controller.get(), new byte[15], listener);
        assertEquals(Arrays.asList("HUAWEI_UNAVAILABLE"), failures);

        failures.clear();
        AstraHuaweiIntegrityProvider.requestJws(controller.get(), new byte[16], listener);
        // The activity is destroyed before the looper runs, so the pending answer for the 16-byte
        // nonce must reach neither list.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failures.isEmpty());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void responseFailureAndDiagnosticRules() {
        assertEquals("HUAWEI_RESPONSE_NULL", AstraHuaweiDiagnostic.responseFailure(null));
        assertEquals("HUAWEI_RESPONSE_EMPTY", AstraHuaweiDiagnostic.responseFailure(""));
        // 32769 characters, all 'a', is long enough to be reported as oversize.
        char[] big = new char[32769];
        Arrays.fill(big, 'a');
        assertEquals("HUAWEI_RESPONSE_OVERSIZE",
                AstraHuaweiDiagnostic.responseFailure(new String(big)));
        // Each following input breaks one rule: an empty middle segment, 'aaaaa=' padding, and a
        // '+' from the standard alphabet. The last one, 'aaaaaa==', passes, so some padding is
        // allowed.
        assertEquals("HUAWEI_RESPONSE_SEGMENTS",
                AstraHuaweiDiagnostic.responseFailure("aaaaaaaa..bbbbbbbb"));
        assertEquals("HUAWEI_RESPONSE_PADDING",
                AstraHuaweiDiagnostic.responseFailure("aaaaa=.bbbbbbbb.cccccccc"));
        assertEquals("HUAWEI_RESPONSE_ALPHABET",
                AstraHuaweiDiagnostic.responseFailure("aaaa+aaa.bbbbbbbb.cccccccc"));
        assertNull(AstraHuaweiDiagnostic.responseFailure("aaaaaa==.bbbbbbbb.cccccccc"));

        // A HUAWEI_SDK_ code may carry a signed number of ten digits, while eleven digits is not a
        // diagnostic.
        assertTrue(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_SDK_-1234567890"));
        assertTrue(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_SDK_UNKNOWN"));
        assertTrue(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_RESPONSE_PADDING"));
        assertTrue(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_VERIFY_TRANSPORT"));
        assertFalse(AstraHuaweiDiagnostic.isDiagnostic(null));
        assertFalse(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_SDK_12345678901"));
        assertTrue(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_UNAVAILABLE"));
        // The trailing space makes the match fail, so names have to match exactly.
        assertFalse(AstraHuaweiDiagnostic.isDiagnostic("HUAWEI_VERIFY_APP "));
    }
}
