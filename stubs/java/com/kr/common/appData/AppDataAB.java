// Stand-in for the maker's library class com.kr.common.appData.AppDataAB: the app data the
// library reads (token, context, open activities), answered by the app's own subclass.
package com.kr.common.appData;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AppDataAB {

    public abstract String getUserId();

    public abstract String getUserToken();

    public abstract String getBaseImageURL();

    public abstract List<WeakReference<Activity>> getAllActivity();

    public abstract Context getContext();

    public abstract String getDeviceMode();

    public abstract String getOSVersion();

    public abstract String getSDKVersion();

    public abstract String getAppVersion();

    public abstract String getAppName();

    public abstract String getRequestSignKey();

    public abstract boolean isDebugMode();
}
