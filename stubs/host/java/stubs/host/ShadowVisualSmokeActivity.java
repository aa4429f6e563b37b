// Stand-in for the native engine, written for this project: the native methods of
// com.cyrotor.visualsmoke.AstraNativeActivity (secure keyboard and key input) are recorded in
// AstraEngine instead of reaching a native library.
package stubs.host;

import com.cyrotor.visualsmoke.AstraNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AstraNativeActivity.class, isInAndroidSdk = false)
public class ShadowVisualSmokeActivity extends ShadowNativeActivity {
    @Implementation
    protected static void nativeOnImeCodePoint(final int generation, final int codePoint) {
        AstraEngine.record("nativeOnImeCodePoint", generation, codePoint);
    }

    @Implementation
    protected static void nativeOnImeDelete(final int generation, final int value) {
        AstraEngine.record("nativeOnImeDelete", generation, value);
    }

    @Implementation
    protected static void nativeOnImeAction(final int generation, final int action) {
        AstraEngine.record("nativeOnImeAction", generation, action);
    }

    @Implementation
    protected static void nativeOnImeConfiguration(final int generation, final int value) {
        AstraEngine.record("nativeOnImeConfiguration", generation, value);
    }

    @Implementation
    protected static void nativeOnImePan(final int generation, final int offset) {
        AstraEngine.record("nativeOnImePan", generation, offset);
    }

    @Implementation
    protected static void nativeOnImeVisibility(final int generation, final boolean visible) {
        AstraEngine.record("nativeOnImeVisibility", generation, visible);
    }

    @Implementation
    protected static void nativeOnImeCancel(final int generation, final int reason) {
        AstraEngine.record("nativeOnImeCancel", generation, reason);
    }

    @Implementation
    protected static void nativeOnImeLifecycle(final int generation, final int reason) {
        AstraEngine.record("nativeOnImeLifecycle", generation, reason);
    }

    /** The text is copied before the caller wipes its buffer. */
    @Implementation
    protected static void nativeOnImeClipboardText(final int generation, final char[] text) {
        AstraEngine.record("nativeOnImeClipboardText", generation,
                text == null ? null : new String(text));
    }

    /**
     * The answer ignores keyCode and pressed: it is whatever AstraEngine.setDesktopKeyHandled last
     * set, and false at the start of each run.
     */
    @Implementation
    protected static boolean nativeOnDesktopKey(final int keyCode, final boolean pressed) {
        AstraEngine.record("nativeOnDesktopKey", keyCode, pressed);
        return AstraEngine.desktopKeyHandled();
    }
}
