// Stand-in for the native engine, written for this project: the native methods of
// com.cyrotor.client.AstraNativeActivity (diagnostic log, safe area, screenshot, background
// play) are recorded in AstraEngine instead of reaching libastra_client_production_shell.
package stubs.host;

import com.cyrotor.client.AstraNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AstraNativeActivity.class, isInAndroidSdk = false)
public class ShadowAstraNativeActivity extends ShadowVisualSmokeActivity {
    @Implementation
    protected static void nativeOnPhysicalSafeAreaInsets(final int left, final int top,
            final int right, final int bottom) {
        AstraEngine.record("nativeOnPhysicalSafeAreaInsets", left, top, right, bottom);
    }

    @Implementation
    protected static void nativeConfigureDiagnosticLog(final String logDirectory) {
        AstraEngine.record("nativeConfigureDiagnosticLog", logDirectory);
    }

    /** No engine renders here, so no screenshot is taken. */
    @Implementation
    protected static boolean nativeRequestGameScreenshot(final String absolutePath) {
        AstraEngine.record("nativeRequestGameScreenshot", absolutePath);
        return false;
    }

    @Implementation
    protected static boolean nativeShouldRunBackgroundGame() {
        AstraEngine.record("nativeShouldRunBackgroundGame");
        return AstraEngine.shouldRunBackgroundGame();
    }

    @Implementation
    protected static void nativeSetBackgroundGameServiceLease(final long selectionSequence,
            final boolean active) {
        AstraEngine.record("nativeSetBackgroundGameServiceLease", selectionSequence, active);
    }
}
