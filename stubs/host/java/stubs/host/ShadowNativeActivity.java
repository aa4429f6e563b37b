// Stand-in for the Android host, written for this project: under Robolectric,
// NativeActivity.onCreate would cast the class loader to BaseDexClassLoader and load the game's
// native library; this shadow runs Activity.onCreate in its place, so the game activity can be
// created without a device. NativeActivity's other callbacks are left as they are: with no
// native handle, their calls into the framework's native code do nothing under Robolectric.
package stubs.host;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(final Bundle savedInstanceState) {
        Shadow.directlyOn(realNativeActivity, Activity.class, "onCreate",
                ReflectionHelpers.ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
