/*
 * Runs a WeChat sign-in in two phases. doWXLogin stores the callback, sends an authorization
 * request tagged with a fresh random state, and keeps that state. handleResp, given the SDK's
 * response, checks the state, exchanges the returned code for an access token and openid, then
 * fetches the user profile and parses it into WXLoginModel. Because the singleton holds cb and
 * authState between calls, doWXLogin must come before handleResp, and a new doWXLogin replaces
 * both.
 */
package top.caldaza.hxtp.wxapi;

import android.util.Log;

import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import top.caldaza.hxtp.common.AppRunData;

public class WXLoginApi {

    /**
     * Created on the first get() call; every later caller shares this object, so its cb and
     * authState too.
     */
    private static WXLoginApi instance;
    private Callback cb;
    /**
     * State of the pending request; it is cleared once a matching response arrives.
     */
    private String authState;

    private IWXAPI iwxapi;

    private WXLoginApi(){
        iwxapi = WXAPIFactory.createWXAPI(AppRunData.mContext,null);
        iwxapi.registerApp("");
    }

    public static WXLoginApi get(){
        if (instance == null)
            instance = new WXLoginApi();
        return instance;
    }

    public void doWXLogin(Callback cb){
        this.cb = cb;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // For example, "ts" plus the 32 hex digits of a UUID with its dashes removed gives a
        // 34-character state.
        authState = "ts" + UUID.randomUUID().toString().replace("-", "");
        req.state = authState;
        iwxapi.sendReq(req);
    }

    /**
     * 处理结果
     * @param resp
     */
    public void handleResp(BaseResp resp){
        Log.e("errCode",resp.errCode + "");
        // Responses of any other type are ignored, and no callback fires.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                String state = ((SendAuth.Resp) resp).state;
                // Fails when no request is pending or the state differs from the one sent.
                if (authState == null || !authState.equals(state)) {
                    cb.onError();
                    return;
                }
                // Cleared before the network calls, so handing in the same response again fails
                // the check above.
                authState = null;
                String code = ((SendAuth.Resp) resp).code;
                //使用code获取用户信息
                HttpRequest.get("https://api.weixin.qq.com/sns/oauth2/access_token?appid=&secret=&code=" + code + "&grant_type=authorization_code", new HttpEncryptRequestParams(), new HttpCallBack() {
                    @Override
                    public void onFailure() {
                        cb.onError();
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        // the success body carries tokens, so only error bodies are logged in full
                        Log.e("oauth2/access_token",object.has("errcode") ? object.toString() : "ok");
                        try {
                            // An error body carries an errcode key and is treated as failure.
                            if (object.has("errcode")) {
                                cb.onError();
                                return;
                            }
                            // getString throws JSONException when a field is absent, which reaches
                            // the catch below and calls onError.
                            String access_token = object.getString("access_token");
                            String openid = object.getString("openid");
                            // The token and openid from the first reply select whose profile this
                            // second request fetches.
                            HttpRequest.get("https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid, new HttpEncryptRequestParams(), new HttpCallBack() {
                                @Override
                                public void onFailure() {
                                    cb.onError();
                                }

                                @Override
                                public void onSuccess(JSONObject object) {
                                    Log.e("sns/userinfo",object.toString());
                                    try {
                                        if (object.has("errcode")) {
                                            cb.onError();
                                            return;
                                        }
                                        // nickname and headimgurl must be present: a missing one
                                        // throws, ending in onError instead of onComplete.
                                        Log.e("nickname",object.getString("nickname"));
                                        Log.e("headimgurl",object.getString("headimgurl"));
                                        // Gson maps the whole profile JSON onto WXLoginModel by
                                        // field name.
                                        WXLoginModel model = new Gson().fromJson(object.toString(),WXLoginModel.class);
                                        cb.onComplete(model);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        cb.onError();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cb.onError();
                        }
                    }
                });
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                //用户拒绝授权
                cb.onCancel();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                //用户取消
                cb.onCancel();
            } else {
                // Any other error code, such as ERR_COMM, goes to onError, while denial and user
                // cancel both go to onCancel.
                cb.onError();
            }
        }
    }

    /**
     * onComplete fires only after both HTTP requests succeed and the profile parses.
     */
    public interface Callback{
        void onComplete(WXLoginModel model);
        void onError();
        void onCancel();
    }
}
