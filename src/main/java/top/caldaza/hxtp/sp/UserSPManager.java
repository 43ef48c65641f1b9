/*
 * Wraps the private "UserInfo" preferences file. The logged-in user is stored as one JSON string
 * and read back into a UserInfoBean with Gson. Generic getters and setters handle other keys, such
 * as the agreement and skipped-version entries. Saves use commit, which writes synchronously,
 * while ClearLogin uses apply. Each getter returns a fixed default when its key is missing.
 */
package top.caldaza.hxtp.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.kr.util.AppUtil;
import com.kr.util.StringUtil;

import top.caldaza.hxtp.model.UserInfoBean;

/**
 * <p>Description:用户相关</p>
 */

public class UserSPManager {

    //登录信息SP
    private static final SharedPreferences spLogin = AppUtil.getContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    /**
     * Key names shared with callers. Read a key with the getter matching the type it was saved
     * with, because SharedPreferences throws ClassCastException on a type mismatch.
     */
    public static final String USER_INFO_JSON = "user_info_json";
    public static final String TOSISAGREEMENT = "TOS";
    public static final String SKIPVERSIONNAME = "skip_version_name";
    public static final String SAVE_PK = "SAVE_PK";
    public static final String BC_PK = "BC_PK";
    public static final String BC_ADDRESS = "BC_ADDRESS";

    /**
     * 保存登录信息JSON
     *
     * @param saved 保存的字符串
     */
    public static void saveLoginJSON(String saved) {
        spLogin.edit().putString(USER_INFO_JSON, saved).commit();
    }

    /**
     * 获取用户实体，用户类
     *
     * @return 用户信息，不空
     */
    public static UserInfoBean getLoginBean() {
        // Never returns null. An empty saved string, or JSON that parses to null, yields a new
        // UserInfoBean with default field values.
        UserInfoBean userInfoModel = null;
        Gson gson = new Gson();
        String savedJson = spLogin.getString(USER_INFO_JSON, "");
        if (StringUtil.isNotEmpty(savedJson))
            userInfoModel = gson.fromJson(savedJson, UserInfoBean.class);
        if (userInfoModel == null)
            userInfoModel = new UserInfoBean();
        return userInfoModel;
    }

    /**
     * 利用key获取字符串值
     *
     * @return 没有时返回空字符串
     */
    public static String getVlaueByKey(String key) {
        return spLogin.getString(key, "");
    }

    /**
     * 利用key获取int值
     *
     * @return 没有时返回0
     */
    public static int getIntValueByKey(String key) {
        return spLogin.getInt(key, 0);
    }

    /**
     * 利用key获取boolean值
     *
     * @return 没有时返回false
     */
    public static boolean getBooleanValueByKey(String key) {
        return spLogin.getBoolean(key, false);
    }

    /**
     * SP保存字符串的键值对
     *
     * @param key   key
     * @param value 保存的字符串
     */
    public static void saveVlaueByKey(String key, String value) {
        spLogin.edit().putString(key, value).commit();
    }

    /**
     * SP保存boolean的键值对
     *
     * @param key   key
     * @param value 保存的boolean值
     */
    public static void saveVlaueByKey(String key, boolean value) {
        spLogin.edit().putBoolean(key, value).commit();
    }

    /**
     * The int overload, read back by getIntValueByKey.
     */
    public static void saveVlaueByKey(String key, int value) {
        spLogin.edit().putInt(key, value).commit();
    }

    /**
     * 清理登录数据
     */
    public static void ClearLogin() {
        // Removes only the user JSON and the two chain keys; the TOS, skip-version and SAVE_PK
        // entries stay. Each removal is a separate edit applied asynchronously.
        spLogin.edit().remove(USER_INFO_JSON).apply();
        spLogin.edit().remove(BC_ADDRESS).apply();
        spLogin.edit().remove(BC_PK).apply();
    }


}
