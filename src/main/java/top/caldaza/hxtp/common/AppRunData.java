/*
 * Holds runtime values in public static fields and fills them through init. The first init call
 * with an activity reads package, device and screen data and rescales the display density to a
 * 375-unit-wide layout. Later calls only copy the saved density onto the next activity's
 * DisplayMetrics.
 */
package top.caldaza.hxtp.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppRunData {

    // 手机型号
    public static String DEVICE_MODE = "";
    // 手机系统版本
    public static String OS_VERSION = "";
    // sdk版本号
    public static String SDK_VERSION = "";

    // 包名
    public static String PACKAGE_NAME = "";
    // 版本号
    public static int VERSION_CODE = 1;
    // 版本名
    public static String VERSION_NAME = "";

    // 屏幕宽高 / 密度 / 像素密度
    public static int SCREEN_WIDTH, SCREEN_HEIGHT, DENSITYDPI;
    public static float DENSITY;

    // app上下文
    public static Context mContext;


    public static Boolean IS_FORECEGROUND = true;

    public static List<WeakReference<Activity>> ACTIVITY_LIST = new ArrayList<WeakReference<Activity>>();

    public static void init(Activity activity){
        if (activity == null) return;
        // Both checks must hold to skip setup; if the package lookup fails, VERSION_NAME stays
        // empty and every call repeats full setup.
        if (SCREEN_WIDTH > 0 && VERSION_NAME.length() > 0){
            // 已初始化，只把保存的密度应用到当前 Activity
            DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();
            // The stored values go onto this activity's metrics, so every screen uses the density
            // computed on the first call.
            mDisplayMetrics.density = DENSITY;
            mDisplayMetrics.scaledDensity = DENSITY;
            mDisplayMetrics.densityDpi = DENSITYDPI;
            return;
        }
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            PACKAGE_NAME = pi.packageName;
            VERSION_NAME = pi.versionName;
            VERSION_CODE = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the package fields keep their defaults and setup continues with device
            // and screen data.
            e.printStackTrace();
        }
        OS_VERSION = Build.VERSION.RELEASE;
        DEVICE_MODE = Build.MODEL;
        SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);

        // 适配方案：以 375 宽为基准重新计算密度
        DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();
        // The density is chosen so that 375 dp fill the width. For example, 1080 px gives 1080 /
        // 375 = 2.88, and with DENSITY_DEFAULT 160 the dpi becomes (int) 460.8 = 460.
        float newDensity = mDisplayMetrics.widthPixels / 375f;
        int newDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * newDensity);
        Log.e("density : new density", mDisplayMetrics.density + " : " + newDensity);
        Log.e("densityDpi : newDpi", mDisplayMetrics.densityDpi + " : " + newDensityDpi);
        // Giving scaledDensity the same value makes sp equal dp, so the system font-size setting
        // no longer changes text size.
        mDisplayMetrics.density = newDensity;
        mDisplayMetrics.scaledDensity = newDensity;
        mDisplayMetrics.densityDpi = newDensityDpi;

        // These saved values are what the early-return branch reapplies to later activities.
        SCREEN_WIDTH = mDisplayMetrics.widthPixels;
        SCREEN_HEIGHT = mDisplayMetrics.heightPixels;
        DENSITY = mDisplayMetrics.density;
        DENSITYDPI = mDisplayMetrics.densityDpi;
    }
}
