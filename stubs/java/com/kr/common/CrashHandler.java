// Stand-in for the maker's library class com.kr.common.CrashHandler: writes each uncaught
// exception's stack trace to crash.log in the app's files dir, then hands it on.
package com.kr.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true));
            pw.println(new Date() + " thread " + thread.getName());
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
