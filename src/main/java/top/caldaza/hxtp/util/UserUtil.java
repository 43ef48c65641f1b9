/*
 * Reads and writes the logged-in user through UserSPManager, and each getter reads the stored bean
 * afresh. saveLoginJSON stores the login answer, then reads it back to copy a non-empty
 * blockChainAddress to its own key. Login state is just a non-empty token.
 */
package top.caldaza.hxtp.util;

import com.kr.util.StringUtil;

import top.caldaza.hxtp.model.UserInfoBean;
import top.caldaza.hxtp.sp.UserSPManager;

/**
 * <p>Description:登录用户，读写UserSPManager保存的登录信息</p>
 */

public class UserUtil {

    public static UserInfoBean getUserBean() {
        return UserSPManager.getLoginBean();
    }

    public static void saveLoginJSON(String json) {
        UserSPManager.saveLoginJSON(json);
        // Must come after saveLoginJSON, because getUserBean reads back what was just stored.
        String address = getUserBean().blockChainAddress;
        if (StringUtil.isNotEmpty(address))
            UserSPManager.saveVlaueByKey(UserSPManager.BC_ADDRESS, address);
    }

    public static void logout() {
        UserSPManager.ClearLogin();
    }

    public static String getToken() {
        return getUserBean().userToken;
    }

    public static String getDid() {
        return getUserBean().domainId;
    }

    /**
     * 保存了token即为已登录
     */
    public static boolean isLogin() {
        return StringUtil.isNotEmpty(getToken());
    }

    /**
     * authStatus为"1"即已实名认证
     */
    public static boolean isRealnameAuth() {
        return "1".equals(getUserBean().authStatus);
    }
}
