/*
 * Base screen that the app's activities extend. Creation makes the status bar transparent, locks
 * portrait, initialises AppRunData and adds a weak reference to the activity to
 * AppRunData.ACTIVITY_LIST; onDestroy removes it again. onResume and onPause keep the shared
 * IS_FORECEGROUND flag current. The navigation helpers hide the keyboard and pair each finish or
 * start with a slide animation. On MainActivity, back must be pressed twice within three seconds.
 */
package top.caldaza.hxtp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.kr.util.AppUtil;
import com.kr.util.ToastUtil;

import java.lang.ref.WeakReference;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.AppRunData;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.ui.main.MainActivity;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Time in ms of the last back press that showed the exit toast; at 0 the first press always
     * shows it, because now minus 0 exceeds 3000.
     */
    private long firstimePressBack = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and above the layout is drawn under the status bar, and the transparent
        // colour, set last, is the one that remains.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorWhite));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppRunData.init(this);
        // The list keeps only a weak reference, so it does not hold a destroyed activity alive;
        // onDestroy drops the entry.
        WeakReference<Activity> weakReference = new WeakReference<>(this);
        AppRunData.ACTIVITY_LIST.add(weakReference);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Integer division gives whole megabytes, e.g. a max of 268435456 bytes logs "max:256".
        Log.e("Memory","max:" + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " total:"
                + (Runtime.getRuntime().totalMemory() / (1024 * 1024)) + " free:" + (Runtime.getRuntime().freeMemory() / (1024 * 1024)) + " ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A leaving screen pauses before the next one resumes, so moving between screens leaves
        // the flag true.
        AppRunData.IS_FORECEGROUND = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppRunData.IS_FORECEGROUND = true;
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
        AppUtil.hideKeywordMethod(this);
    }

    public void closeActivityFromTop() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_from_bottom);
        AppUtil.hideKeywordMethod(this);
    }

    /**
     * This screen finishes before the target starts, so the target takes its place rather than
     * sitting above it.
     */
    public void closeTo(Intent i) {
        finish();
        AppUtil.hideKeywordMethod(this);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    public void intentTo(Intent i) {
        AppUtil.hideKeywordMethod(this);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    /**
     * The result comes back to onActivityResult with this requestCode.
     */
    public void intentToResult(Intent i, int requestCode) {
        AppUtil.hideKeywordMethod(this);
        startActivityForResult(i, requestCode);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    public void topCloseActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_from_top);
        AppUtil.hideKeywordMethod(this);
    }

    public void intentFromBottom(Intent i) {
        AppUtil.hideKeywordMethod(this);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_from_top);
    }


    @Override
    public void onBackPressed() {
        // Exact class match, so a subclass of MainActivity takes the closeActivity branch.
        if(this.getClass() == MainActivity.class) {
            // Presses at 10000 and 12000 ms are 2000 apart, which is not over 3000, so the second
            // one exits; a press at 14000 after 10000 shows the toast again and restarts the
            // window.
            if(System.currentTimeMillis() - firstimePressBack > 3000) {
                ToastUtil.shortShow(Messages.EXIT_ON_BACK);
                firstimePressBack = System.currentTimeMillis();
            } else {
                AppRunData.IS_FORECEGROUND = false;
                AppUtil.KillUnusedActivity();
            }
        } else {
            closeActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Walking backwards keeps the indexes still to visit valid after a removal; cleared
        // references return null, which never equals this.
        for(int i = AppRunData.ACTIVITY_LIST.size() - 1; i >= 0; i --) {
            Activity activity = AppRunData.ACTIVITY_LIST.get(i).get();
            if(activity == this) {
                AppRunData.ACTIVITY_LIST.remove(i);
            }
        }
    }
}
