/*
 * Checks app start-up. The launcher intent points at the splash, and start-up has installed the
 * app-data implementation and the crash handler. The splash starts MainActivity after more than
 * 2900 ms and by 3002 ms, then finishes. A back press during the splash keeps that start from
 * happening. The main screen then fills its list from the backend, and by that point the old file
 * in the cache's temp folder does not exist.
 */
package top.caldaza.hxtp.ui.main;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.kr.common.appData.AppDataFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.AppDataImpl;
import top.caldaza.hxtp.sp.UserSPManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsSplashThenHomeFilledFromBackend() throws Exception {
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "temp/old.tmp");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(AppDataFactory.getInstance() instanceof AppDataImpl);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.kr.common.CrashHandler);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertNotNull(splash.findViewById(android.R.id.content));
        // Nothing has started at 2900 ms, but MainActivity has by 3002 ms, so the splash delay
        // lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(102));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Back during the splash: the main screen does not open after all.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Back is pressed and the splash destroyed; running past the full delay afterwards starts
        // nothing.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3002));
        assertNull(shadowOf(left.get()).peekNextStartedActivity());

        // Terms are accepted so the main screen goes straight to its goods list.
        UserSPManager.saveVlaueByKey("TOS", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listview);
        waitFor(() -> list.getCount() > list.getHeaderViewsCount());
        assertFalse(stale.exists());
    }
}
