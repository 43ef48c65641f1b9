/*
 * Sets up process-wide state once, when the application starts. onCreate registers AppDataImpl
 * with AppDataFactory by class name, puts the application context into AppRunData, and records the
 * main thread id and a Handler. It then starts a home-key watcher that marks the app as out of the
 * foreground, installs the crash handler and clears the temporary directory. The static getters
 * return 0 and null until onCreate has run.
 */
package top.caldaza.hxtp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.kr.common.CrashHandler;
import com.kr.common.HomeWatcher;
import com.kr.common.appData.AppDataFactory;
import com.kr.util.SDUtil;

import top.caldaza.hxtp.common.AppDataImpl;
import top.caldaza.hxtp.common.AppRunData;

public class MainApplication extends Application {

    private static int mainThreadId;
    private static Handler handler;
    private static Context mContext;

    public static String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        AppDataFactory.setClass(AppDataImpl.class.getName());
        AppRunData.mContext = mContext = getApplicationContext();
        mainThreadId = android.os.Process.myTid();
        // The no-argument Handler binds to the current thread's Looper, and onCreate runs on the
        // main thread, so work posted through getHandler runs there.
        handler = new Handler();

        watchHome();
        CrashHandler.getInstance().init(getApplicationContext());

        SDUtil.clearTempDir();

        Log.e("MainApplication", "onCreate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    public static int getMainThreadId() {
        return mainThreadId;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * The listener is set before startWatch so the first home press is already handled; only a
     * short press changes AppRunData.
     */
    private void watchHome() {
        HomeWatcher mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Log.e(TAG, "onHomePressed");
                // 在此处设置后台运行标志为真
                AppRunData.IS_FORECEGROUND = false;
            }

            @Override
            public void onHomeLongPressed() {
                Log.e(TAG, "onHomeLongPressed");
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("MainApplication", "onTerminate");
    }

    public void initNotificationChannel() {
        // Notification channels exist only from API 26, so older systems skip the whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifyManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel =
                    new NotificationChannel("123456", "notification channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("notification description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // The first value is the delay before vibrating; after it, vibrate and pause durations
            // alternate, in milliseconds.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notifyManager.createNotificationChannel(channel);
        }
    }
}
