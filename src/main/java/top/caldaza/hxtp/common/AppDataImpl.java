/*
 * Supplies the shared app data handed out through AppDataFactory by forwarding each getter to a
 * static source. User id and token come from UserUtil, the image URL, app name and sign key from
 * Constant, and the debug flag from BuildConfig. Context, activity list, device and version facts
 * come from AppRunData. Nothing is cached here, so each call sees the current static values.
 */
package top.caldaza.hxtp.common;

import android.app.Activity;
import android.content.Context;

import com.kr.common.appData.AppDataAB;

import java.lang.ref.WeakReference;
import java.util.List;

import top.caldaza.hxtp.BuildConfig;
import top.caldaza.hxtp.util.UserUtil;

public class AppDataImpl extends AppDataAB {


    @Override
    public String getUserId() {
        return UserUtil.getDid();
    }

    @Override
    public String getUserToken() {
        return UserUtil.getToken();
    }

    @Override
    public String getBaseImageURL() {
        return Constant.IMAGE_URL;
    }

    @Override
    public List<WeakReference<Activity>> getAllActivity() {
        return AppRunData.ACTIVITY_LIST;
    }

    @Override
    public Context getContext() {
        return AppRunData.mContext;
    }

    @Override
    public String getDeviceMode() {
        return AppRunData.DEVICE_MODE;
    }

    @Override
    public String getOSVersion() {
        return AppRunData.OS_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return AppRunData.SDK_VERSION;
    }

    @Override
    public String getAppVersion() {
        return AppRunData.VERSION_NAME;
    }

    public int getScreenWidth() {
        return AppRunData.SCREEN_WIDTH;
    }

    @Override
    public String getAppName() {
        return Constant.APP_NAME;
    }

    @Override
    public String getRequestSignKey() {
        return Constant.URL_SIG_KEY;
    }

    @Override
    public boolean isDebugMode() {
        return BuildConfig.DEBUG;
    }

}
