/*
 * Provides a pull-to-refresh container that stops claiming a gesture once it turns upward or
 * mostly sideways, so scrollable children keep it. Each down event records the start point and
 * clears the lock, and while the lock is set the layout never intercepts.
 */
package top.caldaza.hxtp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class NestSwipeRefreshLayout extends SwipeRefreshLayout {
    float mDownY;
    float mDownX;
    boolean noRefresh = false;
    public NestSwipeRefreshLayout(Context context) {
        super(context);
    }

    public NestSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                noRefresh = false;
                Log.e("NestRefresh-初始x:y",mDownX + ":" + mDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                //不响应刷新
                if(noRefresh) {
                    // Super still sees the event so its drag tracking stays current, but returning
                    // false leaves the gesture with the child.
                    super.onInterceptTouchEvent(ev);
                    return false;
                }
                //当触摸有一点移动时(有效移动距离以外)
                if(Math.abs(ev.getY()-mDownY)>10 ||Math.abs(ev.getX()-mDownX)>10) {
                     if(ev.getY()<mDownY||Math.abs(ev.getY()-mDownY)<Math.abs(ev.getX()-mDownX)) {
                         Log.e("NestRefresh-锁定","不再下拉刷新");
                         noRefresh = true;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
