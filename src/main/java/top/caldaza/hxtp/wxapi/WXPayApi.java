/*
 * Launches a WeChat payment from order fields in a WXpayModel and passes the SDK's result to the
 * callback stored by doWXPay. The singleton holds that callback between calls, so doWXPay must
 * come before handleResp.
 */
package top.caldaza.hxtp.wxapi;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import top.caldaza.hxtp.common.AppRunData;

public class WXPayApi {

    private static WXPayApi instance;
    private Callback cb;

    private IWXAPI iwxapi;

    private WXPayApi(){
        iwxapi = WXAPIFactory.createWXAPI(AppRunData.mContext, null);
        iwxapi.registerApp("");
    }

    public static WXPayApi get(){
        if (instance == null)
            instance = new WXPayApi();
        return instance;
    }

    public void doWXPay(WXpayModel model, Callback cb){
        this.cb = cb;
        PayReq req = new PayReq();
        req.appId = "";
        req.partnerId = "";

        // The prepay id, nonce, timestamp and signature pass through from the model unchanged,
        // with no check here.
        req.prepayId = model.prepay_id;
        req.nonceStr = model.nonce_str;
        req.timeStamp = model.timeStamp;
        req.packageValue = "Sign=WXPay";
        req.sign = model.calSign;

        iwxapi.sendReq(req);
    }

    /**
     * 处理结果
     * @param resp
     */
    public void handleResp(BaseResp resp){
        // Only pay responses are handled here. Error codes other than the three below match no
        // branch, so no callback fires.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                cb.onComplete();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_COMM) {
                // The SDK's errStr is passed through as the message.
                cb.onError(resp.errStr);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                cb.onCancel();
            }
        }
    }

    public interface Callback{
        void onComplete();
        void onError(String msg);
        void onCancel();
    }
}
