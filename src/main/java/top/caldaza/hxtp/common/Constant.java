/*
 * Gathers the server addresses and every endpoint URL in one place. API_URL is read from the
 * system property api.url when the class loads, falling back to the default when the property is
 * absent. Each endpoint string is built by appending a path to API_URL during class
 * initialization. So the property must be set before Constant is first used, and later changes
 * have no effect on the endpoints. The endpoints cover app version, home content, collection
 * details, orders and payments, user info, composing, coupons and login.
 */
package top.caldaza.hxtp.common;

/**
 * All members are static and read directly. IMAGE_URL is not final and is fetched on every call to
 * AppDataImpl.getBaseImageURL.
 */
public class Constant {

    // API server
    private static String API_URL = System.getProperty("api.url", "https://api.shop.example");

    // IMAGE SERVER
    public static String IMAGE_URL = "http://files.example";


    // 微信相关
    public static final String WX_APP_ID = "";
    public static final String WX_APP_KEY = "";
    public static final String WX_PAY_NO = "";



    /**
     * Returned by AppDataImpl.getAppName for the shared app data.
     */
    public static final String APP_NAME = "长安锦绣";
    /**
     * Returned by AppDataImpl.getRequestSignKey, so requests that use the shared app data get this
     * key.
     */
    public static final String URL_SIG_KEY = "YOUR_URL_SIGN_KEY";

    // ------------------------------------ API Config ------------------------------------



    // 获取App版本
    public static final String APP_VERSION = API_URL + "/app-version/getAppVersion";
    // 获取底部数据列表
    public static final String INDEX_GOODS = API_URL + "/collection-goods/getIndexCollectionList";
    // 获取滚动图列表
    public static final String INDEX_BANNER = API_URL + "/index-banner/getIndexBannerList";
    // 作品详情
    public static final String GOODS_DETAIL = API_URL + "/collection-goods/getCollectionDetail";
    // 作品分享详情
    public static final String GOODS_SHARE_DETAIL = API_URL + "/collection-goods/getCollectionShareDetail";
    // 作品购买记录
    public static final String GET_COLLECTION_BUYER_LIST = API_URL + "/collection-goods/getCollectionBuyerList";
    // 作品立即购买
    public static final String BUY_NOW = API_URL + "/orders/placeOrder";
    // 获取用户详情
    public static final String GET_USER_DETAIL = API_URL + "/user-info/getUserDetail";
    // 获取用户收藏纪录
    public static final String GET_USER_COLLECTION = API_URL + "/user-info/getUserCollectionDetail";
    // 隐私权页面
    public static final String POLICY_ADDRESS = API_URL + "/sys-dictionary/getPrivacyPolicyAddress";
    // 粉丝福利
    public static final String WX_ADDRESS = API_URL + "/sys-dictionary/getFansWxAddress";
    // 邀请好友
    public static final String SHARE_INVITE = API_URL + "/sys-dictionary/getAppShareAddress";
    // 积分兑换
    public static final String CREDITS_MALL = API_URL + "/sys-dictionary/getIntegralShopAddress";
    // 赠送详情
    public static final String SEND_TO_DETAIL = API_URL + "/increase/increaseDetail";
    // 我的 NFT 作品详情
    public static final String GET_ORDER_NFTDETAIL = API_URL + "/orders/getOrderNFTDetail";
    // 获取合成列表
    public static final String GET_COMPOSE_LIST = API_URL + "/compose/getComposeList";
    /**
     * Uses the same compose path prefix as GET_COMPOSE_LIST with a 2 suffix; like the rest, it is
     * fixed when the class loads.
     */
    public static final String GET_COMPOSE_LIST2 = API_URL + "/compose/getComposeList2";
    // 获取合成种类
    public static final String GET_COMPOSE_TYPE = API_URL + "/compose/getComposeTypeList";
    // 数字藏品合成详情
    public static final String COMPOSE_DETAIL = API_URL + "/compose/composeDetail";
    // 数字藏品合成用户列表
    public static final String ZJHC_USER_LIST = API_URL + "/compose/getCollectionComposerList";
    // 合成数字藏品
    public static final String COMPOSE_GOODS = API_URL + "/compose/composeGoods";
    // 获取优惠券列表
    public static final String GET_COUPON_LIST = API_URL + "/coupon/getCouponList";
    // 获取短信验证码
    public static final String GET_VERIFICATION_CODE = API_URL + "/login/getVerificationCode";
    // 手机号码验证码登录
    public static final String PHONE_REGISTER = API_URL + "/login/phoneLogin";
    // 用户认证
    public static final String  USER_AUTH= API_URL + "/user-info/userAuthentication";
    // 获取订单列表
    public static final String  GET_ORDERS_LIST= API_URL + "/orders/getOrderList";
    // 获取订单详情
    public static final String  GET_ORDER_DETAIL= API_URL + "/orders/getOrderDetail";
    // 获取赠送列表
    public static final String  GET_INCREASE_LIST= API_URL + "/increase/getIncreaseList";
    // 获取赠送订单详情
    public static final String  INCREASE_ORDER_DETAIL= API_URL + "/increase/increaseOrderDetail";
    // 微信支付
    public static final String  WX_PAY= API_URL + "/api/orders/wxPay";
    // 支付宝支付
    public static final String  ALI_PAY= API_URL + "/orders-pay/aliGoodsPay";
    // 杉德支付
    public static final String  SAND_PAY= API_URL + "/orders-pay/sandGoodsPay";


}
