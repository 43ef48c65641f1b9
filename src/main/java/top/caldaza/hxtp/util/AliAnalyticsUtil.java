package top.caldaza.hxtp.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

/**
 * Stands in for the analytics service, which is not rebuilt here: each event is only written to
 * the log.
 */

public class AliAnalyticsUtil {

    private static final String TAG = "AliAnalytics";

    public static void init(Application application, Activity activity) {
        Log.e(TAG, "init " + activity.getClass().getSimpleName());
    }

    public static void userLogin(String phone, String userId) {
        Log.e(TAG, "userLogin " + phone + " " + userId);
    }

    public static void userReg(String phone) {
        Log.e(TAG, "userReg " + phone);
    }

    public static void userLogout() {
        Log.e(TAG, "userLogout");
    }
}
