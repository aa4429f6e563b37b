// Stand-in for the Android host, written for this project: the device the app is installed on.
// Under Robolectric every test is a new start of the app in one JVM; this application class
// (robolectric.properties) makes each start look like one on a device: the package is signed
// (Robolectric's has no signer), there is no Play Store (binding Play's integrity services
// fails), and the Play Integrity SDK's per-process singleton starts anew, as in a new process.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;

import org.robolectric.util.ReflectionHelpers;

public class AstraHostApplication extends Application {
    private static final String[] PLAY_INTEGRITY_SERVICES = {
        "com.google.android.play.core.integrityservice.BIND_INTEGRITY_SERVICE",
        "com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE"
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo installed = shadowOf(getPackageManager())
                .getInternalMutablePackageInfo(getPackageName());
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {
                new Signature("astra-host-signer".getBytes(StandardCharsets.US_ASCII))});
        for (String action : PLAY_INTEGRITY_SERVICES) {
            shadowOf(this).declareActionUnbindable(action);
        }
        try {
            // The SDK keeps its service connection in one static field (integrity 1.6.0).
            ReflectionHelpers.setStaticField(
                    Class.forName("com.google.android.play.core.integrity.bb"), "a", null);
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
