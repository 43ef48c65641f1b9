/*
 * Holds the detail of one order, including a nested coupon object, and maps order status codes to
 * display labels.
 */
package top.caldaza.hxtp.model;

/**
 * <p>Description:订单详情</p>
 */

public class OrderDetailBean {
    public String orderRandomId;
    public String cgIndexImage;
    public String cgName;
    //0未付款 1已完成 2超时关闭
    public String orderStatus;
    public String buyNumber;
    public String payMoney;
    public String createTime;
    public String giveUser;
    public String cgId;
    public String name;
    public String phone;
    public String payRealMoney;
    public String increaseCharge;
    public String ciCover;
    public String ciName;
    /**
     * Created empty so that reading cuRandomId or money never hits a null coupon on a new
     * instance.
     */
    public Coupon orderCoupon = new Coupon();
    public String payCome;
    public String blockChainAddress;
    public String payTime;
    //订单超时 时间
    public Integer subPayTime = 0;

    /**
     * Maps "0", "1" or "2" to its label; for example, "2" gives the timeout-closed label. Any
     * other code returns an empty string, and a null status throws NullPointerException, because a
     * switch on a String dereferences it.
     */
    public static String getNameByStatus(String status) {
        switch (status) {
            case "0":
                return "未付款";
            case "1":
                return "已完成";
            case "2":
                return "超时关闭";
        }
        return "";
    }

    public static class Coupon {
        public String cuRandomId;
        public Integer canUseNum;
        public String money;
    }
}
