// Stand-in for the maker's library class com.kr.util.AppUtil: the app context, hiding the soft
// keyboard and finishing the open activities.
package com.kr.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.kr.common.appData.AppDataFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppUtil {

    public static Context getContext() {
        return AppDataFactory.getInstance().getContext();
    }

    public static void hideKeywordMethod(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void KillUnusedActivity() {
        List<WeakReference<Activity>> all =
                new ArrayList<WeakReference<Activity>>(AppDataFactory.getInstance().getAllActivity());
        for (WeakReference<Activity> ref : all) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
