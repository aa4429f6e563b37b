// The host's start runner, written for this project: a stand-in for Android starting the app.
// With the server stand-in serving, it resolves the launcher intent through the PackageManager,
// starts that activity under Robolectric, lets it run, prints what the screen shows and writes a
// PNG of the window to target/astra-start.png. It does the host's part only: it taps nothing.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.AstraServerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land")
public class AstraStart {
    private static final long SETTLE_MILLIS = 2_000L;
    private static final long DEADLINE_MILLIS = 30_000L;

    @Test
    public void start() throws Exception {
        AstraServerStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        ResolveInfo resolved = packageManager.resolveActivity(launcher, 0);
        if (resolved == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in " + packageName);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(packageName, resolved.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Class<? extends Activity> launcherClass =
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        System.out.println("AstraStart: launching " + resolved.activityInfo.name);
        // Unlike Android, which delivers the intent through the activity manager into a task,
        // Robolectric builds the launcher class directly and runs create, start and resume. The
        // intent only becomes the activity's getIntent value, so its task flags have no effect
        // here.
        Activity activity = Robolectric.buildActivity(launcherClass, intent).setup().get();

        // Worker threads (network, files) run in real time while the main looper is idled; the
        // screen counts as settled once its text has not changed for SETTLE_MILLIS.
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        long settledSince = System.currentTimeMillis();
        String shown = "";
        while (System.currentTimeMillis() < deadline
                && System.currentTimeMillis() - settledSince < SETTLE_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String now = String.join("\n", screen(activity.getWindow().getDecorView()));
            if (!now.equals(shown)) {
                shown = now;
                settledSince = System.currentTimeMillis();
            }
        }
        System.out.println("AstraStart: the screen shows");
        System.out.println(shown);

        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/astra-start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AstraStart: wrote " + png.getPath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }

    /** The visible texts and the content descriptions of visible views, in drawing order. */
    private static List<String> screen(View view) {
        List<String> lines = new ArrayList<>();
        if (!view.isShown()) {
            return lines;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add((view instanceof Button ? "[button] " : "")
                    + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            lines.add("[target] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
                lines.addAll(screen(((ViewGroup) view).getChildAt(index)));
            }
        }
        return lines;
    }
}
