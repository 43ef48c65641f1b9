/*
 * Holds a nickname and a head image URL as public fields.
 */
package top.caldaza.hxtp.wxapi;

public class WXLoginModel {
    public String nickname;
    public String headimgurl;
}
