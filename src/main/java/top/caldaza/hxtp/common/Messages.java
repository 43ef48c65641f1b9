/*
 * Holds user-facing message strings as public static fields that other code can reassign.
 */
package top.caldaza.hxtp.common;

public class Messages {

    // ------------------------------------ 状态 ------------------------------------

    // 请求超时
    public static String REQUEST_TIMEOUT = "请求超时";

    // 再按一次退出
    public static String EXIT_ON_BACK = "再按一次退出";



}
