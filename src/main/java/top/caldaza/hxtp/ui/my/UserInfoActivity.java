/*
 * Profile screen that shows the phone number and verification status and offers verification,
 * blockchain info, the user agreement and logout. The user bean ub is read once in onCreate and
 * initView draws from it. Blockchain info opens only for verified users. Logout asks for
 * confirmation twice when a blockchain private key is stored in preferences, and once otherwise.
 * The agreement entry first fetches a URL from the server, then opens it in WebviewActivity.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.UserInfoBean;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.ConfirmMsgDialog;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.AliAnalyticsUtil;
import top.caldaza.hxtp.util.UserUtil;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only in onCreate; nothing in this class reloads it, so the phone and name shown come
     * from the bean as it was when the activity was created.
     */
    private UserInfoBean ub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);
        ub = UserUtil.getUserBean();
        initView();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("个人信息");
        ((TextView) findViewById(R.id.phone)).setText(ub.phone);

        TextView authTV = findViewById(R.id.real_name_auth);
        // Shows a fixed not-verified label when unverified, otherwise the real name from ub.
        if (!UserUtil.isRealnameAuth()) {
            authTV.setText("未认证");
        } else {
            authTV.setText(ub.realName);
        }

        findViewById(R.id.qkl_area).setOnClickListener(this);
        findViewById(R.id.xy_area).setOnClickListener(this);
        findViewById(R.id.to_logout).setOnClickListener(this);

        findViewById(R.id.auth_area).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the verification screen whatever the status; that screen shows its read-only
            // form when the user is already verified.
            case R.id.auth_area:
                Intent intentAuth = new Intent();
                intentAuth.setClass(UserInfoActivity.this, RealNameAuthActivity.class);
                // With SINGLE_TOP and REORDER_TO_FRONT, an existing instance of the target in the
                // task is brought forward instead of a new one being stacked.
                intentAuth.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentTo(intentAuth);
                break;
            case R.id.qkl_area:
                // Verification is checked at click time through UserUtil, not through ub;
                // unverified users get an alert instead.
                if (UserUtil.isRealnameAuth()) {
                    Intent intent = new Intent();
                    intent.setClass(UserInfoActivity.this, BlockchainInfoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intentTo(intent);
                } else {
                    AlertMsgDialog.showDialog(UserInfoActivity.this, "实名认证后才能获取账户地址", null);
                }
                break;
            case R.id.xy_area:
                gotoAgreenmentH5();
                break;
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.to_logout:
                // A non-empty stored private key selects the two-step confirmation, because
                // logging out without it saved would lose the key.
                if (!StringUtil.isEmpty(UserSPManager.getVlaueByKey(UserSPManager.BC_PK))) {
                    ConfirmMsgDialog.showDialog(UserInfoActivity.this, "退出登录",
                            "请确认您已经保存了区块链密钥，如未保存，一旦退出将无法恢复密钥！",
                            "未保存", "我已保存密钥",
                            new ConfirmMsgDialog.CallBack() {
                                @Override
                                public void onConfirm() {
                                    // The second dialog opens only from the first one's confirm,
                                    // so logout needs two confirmations in a row; cancelling
                                    // either does nothing.
                                    ConfirmMsgDialog.showDialog(UserInfoActivity.this, "退出登录",
                                            "再次确认已经妥善保存了区块链密钥，并需要退出登录", "取消",
                                            "确认退出", new ConfirmMsgDialog.CallBack() {
                                                @Override
                                                public void onConfirm() {
                                                    UserUtil.logout();
                                                    // This branch also reports the logout to analytics
                                                    // before closing.
                                                    AliAnalyticsUtil.userLogout();
                                                    closeActivity();
                                                }
                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                }
                                @Override
                                public void onCancel() {
                                }
                            });
                } else {
                    // With no stored key, one confirmation with an empty message is enough to log
                    // out and close.
                    ConfirmMsgDialog.showDialog(UserInfoActivity.this, "退出登录",
                            "",
                            "取消", "确认", new ConfirmMsgDialog.CallBack() {
                                @Override
                                public void onConfirm() {
                                    UserUtil.logout();
                                    closeActivity();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                break;
        }
    }

    /**
     * 跳到用户协议H5
     */
    private void gotoAgreenmentH5() {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        // Sends hideBtn as the string 1 with the GET request for the agreement address.
        params.put("hideBtn", "1");
        HttpRequest.get(Constant.POLICY_ADDRESS, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // On code 200, data is read as a plain URL string and passed to
                    // WebviewActivity as its URL extra.
                    if (obj.getInt("code") == 200) {
                        String url = obj.getString("data");
                        Intent intent = new Intent();
                        intent.setClass(UserInfoActivity.this, WebviewActivity.class);
                        intent.putExtra(WebviewActivity.EXTRA_URL, url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentTo(intent);
                    } else {
                        ToastUtil.shortShow(obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                // Any request failure shows the shared timeout message; nothing is retried.
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }
        });
    }
}
