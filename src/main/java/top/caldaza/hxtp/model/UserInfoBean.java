package top.caldaza.hxtp.model;

/**
 * <p>Description:用户信息类</p>
 */

public class UserInfoBean {
    //域名
    public String domainId = "";
    //登录token
    public String userToken = "";

    //用户ID autoId
    public Integer autoId;
    //手机号 phone
    public String phone;
    //昵称 nickName
    public String nickName;
    //真实姓名 realName
    public String realName;
    //身份证 idCard
    public String idCard;
    //头像 headImgUrl
    public String headImgUrl;
    //是否实名认证 authStatus
    public String authStatus;
    //token过期天数
    public Integer tokenOverdue;
    //注册时间 registerTime
    public String registerTime;

    /**
     * These have no default and stay null unless assigned, while domainId and userToken start as
     * empty strings.
     */
    public String blockChainAddress;
    public String remark;
}
