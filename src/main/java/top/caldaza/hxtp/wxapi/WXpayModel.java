/*
 * Holds order fields for a payment, and doWXPay reads prepay_id, nonce_str, timeStamp and calSign
 * from it.
 */
package top.caldaza.hxtp.wxapi;

public class WXpayModel {
    public String return_msg;
    public String prepay_id;
    public String nonce_str;
    public String return_code;
    public String timeStamp;
    public String calSign;
    public String result_code;
    public String orderId;
    public String trade_type;
}
