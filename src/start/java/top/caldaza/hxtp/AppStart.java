/*
 * Drives one launch under Robolectric against a local ApiServer on a free port. The launcher
 * activity is resolved from the manifest, and the activity it starts is built from the recorded
 * Intent. The main looper is then pumped until a ListView shows data rows or 15 seconds pass.
 * Visible texts are printed and the decor view is drawn to a PNG. The server is stopped in finally
 * even if a step throws.
 */
package top.caldaza.hxtp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app the way its users do, with Robolectric standing in for the phone. It
 * starts the backend stand-in, launches the manifest's launcher, lets the splash pass into the home
 * tab, prints what the screen shows and saves it as target/app-start.png. Not a test: it asserts
 * nothing. Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port. api.url has to be set before any activity is
        // built, so the app reads this server's address.
        ApiServer server = ApiServer.start(0, new File("stubs/server"));
        System.setProperty("api.url", "http://127.0.0.1:" + server.port());
        try {
            // setPackage restricts resolution to this app's own launcher activity.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
            Class<? extends Activity> first = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(first, launcher).setup().get();
            // Advances the main looper clock by 3002 ms so posts delayed up to that time run; if
            // the splash has started nothing by then, getNextStartedActivity returns null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3002));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Robolectric only records the started Intent, so the next activity is built by hand
            // from it.
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            View screen = main.getWindow().getDecorView();
            // The home tab fetches its banners and goods over HTTP: let the answers come back.
            long end = System.currentTimeMillis() + 15000;
            // Uses wall-clock time because HTTP answers arrive on other threads; each pass runs
            // whatever they have posted to the main looper.
            while (System.currentTimeMillis() < end && !hasRows(screen)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + main.getClass().getSimpleName());
            printTexts(screen);
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            // The bitmap takes the decor view's current size; createBitmap throws if either side
            // is zero.
            Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(png));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/app-start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search for a shown ListView that holds more items than header views, that is, at
     * least one data row; a list with only headers counts as empty.
     */
    private static boolean hasRows(View v) {
        if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > ((ListView) v).getHeaderViewsCount()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasRows(((ViewGroup) v).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Prints non-empty TextView texts in tree order, skipping any subtree whose root is not shown
     * or has no visible rectangle on screen.
     */
    private static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
