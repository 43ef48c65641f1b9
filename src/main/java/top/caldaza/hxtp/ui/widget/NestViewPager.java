/*
 * Provides a ViewPager that asks its direct parent not to intercept as soon as a touch starts on
 * it, so an enclosing scroll or refresh container cannot take the pager's swipes. The request is
 * withdrawn only on a cancelled gesture.
 */
package top.caldaza.hxtp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NestViewPager extends ViewPager {
    float mDownX;
    float mDownY;
    public NestViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                Log.e("NestViewP-dispatchTouch","Down");
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
