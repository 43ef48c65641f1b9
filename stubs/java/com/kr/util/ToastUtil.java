// Stand-in for the maker's library class com.kr.util.ToastUtil: a toast on the main thread with
// the app context.
package com.kr.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void shortShow(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void longShow(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUtil.getContext(), msg, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
