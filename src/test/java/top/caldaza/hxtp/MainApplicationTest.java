/*
 * Checks three MainApplication behaviours in one test. A CLOSE_SYSTEM_DIALOGS broadcast clears
 * AppRunData.IS_FORECEGROUND only when its reason is homekey. initNotificationChannel registers
 * channel "123456" at high importance. An uncaught exception on another thread is written to
 * crash.log in the files dir.
 */
package top.caldaza.hxtp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import top.caldaza.hxtp.common.AppRunData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainApplicationTest extends AppTestBase {

    @Test
    public void homePressChannelAndCrashRecord() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Set to true first, so the recentapps broadcast can be shown to leave it unchanged.
        AppRunData.IS_FORECEGROUND = true;
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // The broadcast is delivered through the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRunData.IS_FORECEGROUND);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppRunData.IS_FORECEGROUND);

        app.initNotificationChannel();
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("123456");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // join returns only after the thread's uncaught-exception handling has run, so crash.log
        // can be read straight afterwards.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash for the record");
        });
        crash.start();
        crash.join();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
        assertTrue(log.contains("IllegalStateException: crash for the record"));
    }
}
