/*
 * Lets the user submit a real name and ID number for verification, or shows the stored values
 * read-only once the user is verified. On submit, auth checks the input locally and posts it to
 * the verification endpoint with a loading dialog showing. A code-200 reply puts the returned
 * wallet address and private key into user preferences and starts updateUserInfo. It also shows a
 * dialog that leads to the blockchain info screen. updateUserInfo saves fresh user details and
 * reruns initView, so the screen switches to its read-only state.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import top.caldaza.hxtp.ui.widget.ConfirmMsgDialog;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.util.UserUtil;

public class RealNameAuthActivity extends BaseActivity implements View.OnClickListener {

    private EditText realNameET;
    private EditText idCardET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_auth);
        initView();
    }

    /**
     * Runs from onCreate and again after updateUserInfo succeeds; on that second run the refreshed
     * user bean makes isRealnameAuth true, so the fields lock and submit disappears.
     */
    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        realNameET = findViewById(R.id.real_name);
        idCardET = findViewById(R.id.idCard_number);

        UserInfoBean userBean = UserUtil.getUserBean();

        // Both fields are filled from the stored bean and made unfocusable in both modes, so
        // neither touch nor keyboard can edit them.
        if (UserUtil.isRealnameAuth()) {
            realNameET.setText(userBean.realName);
            realNameET.setFocusable(false);
            realNameET.setFocusableInTouchMode(false);
            idCardET.setText(userBean.idCard);
            idCardET.setFocusable(false);
            idCardET.setFocusableInTouchMode(false);
            findViewById(R.id.to_submit).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.des)).setText("您已实名认证");
        } else {
            // The submit listener is attached only in the unverified branch, so onClick can reach
            // auth only while the user is unverified.
            findViewById(R.id.to_submit).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.to_submit:
                auth();
                break;
        }
    }

    /**
     * Checks run in order (empty name, empty ID, too-short ID), each stopping at its own toast
     * before any dialog or request is created.
     */
    private void auth() {
        final String realName = realNameET.getText().toString();
        final String idCard = idCardET.getText().toString();
        if (TextUtils.isEmpty(realName)) {
            ToastUtil.shortShow("请输入真实姓名");
            return;
        };
        if (TextUtils.isEmpty(idCard)) {
            ToastUtil.shortShow("请输入身份证号");
            return;
        };
        // Only a lower bound applies: an ID whose getLengthByByte result is 17 is rejected, while
        // 18 or more passes to the server unchanged.
        if (18 > StringUtil.getLengthByByte(idCard)) {
            ToastUtil.shortShow("请输入正确的身份证号");
            return;
        }
        // 显示等待框
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(
                RealNameAuthActivity.this, "", true);
        // Name and ID are sent exactly as typed, with no trimming.
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("realName", realName);
        params.put("idCard", idCard);
        HttpRequest.post(Constant.USER_AUTH, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Only code 200 counts as success; any other code shows the server's msg
                    // field.
                    if (obj.getInt("code") == 200) {
                        JSONObject jo = obj.getJSONObject("data");
                        String address = jo.getString("address");
                        String pk = jo.getString("privateKey");
                        // The address and key are stored before the dialog appears, so they
                        // persist whichever button the user presses.
                        UserSPManager.saveVlaueByKey(UserSPManager.BC_ADDRESS, address);
                        UserSPManager.saveVlaueByKey(UserSPManager.BC_PK, pk);
                        // Starts a separate request that runs while the dialog is showing; its
                        // result only refreshes user data and this view.
                        updateUserInfo();

                        ConfirmMsgDialog.showDialog(
                                RealNameAuthActivity.this,
                                "恭喜实名认证成功",
                                "已经为您生成了区块链钱包地址和私钥，系统不会保存您的私钥，请您妥善保管。",
                                "我知道了", "立即去保存", new ConfirmMsgDialog.CallBack() {
                                    @Override
                                    public void onConfirm() {
                                        // finish runs first, but the intent still launches because
                                        // this activity remains a valid context until it is
                                        // destroyed.
                                        RealNameAuthActivity.this.finish();
                                        Intent intent = new Intent();
                                        intent.setClass(RealNameAuthActivity.this, BlockchainInfoActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intentTo(intent);
                                    }
                                    @Override
                                    public void onCancel() {
                                        closeActivity();
                                    }
                                });
                    } else {
                        ToastUtil.shortShow(obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block dismisses the loading dialog on every onSuccess path,
                    // including a JSON failure.
                    lpd.dismiss();
                }
            }
            @Override
            public void onFailure() {
                lpd.dismiss();
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }
        });
    }

    /**
     * Posts empty encrypted params to the user-detail endpoint; a code-200 reply's data string is
     * saved as the login JSON before initView reads it back through UserUtil.
     */
    private void updateUserInfo() {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        // 发送请求
        HttpRequest.post(Constant.GET_USER_DETAIL, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getInt("code") == 200) {
                        // 保存账户信息
                        UserUtil.saveLoginJSON(result.getString("data"));
                        initView();
                    } else {
                        ToastUtil.shortShow(result.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }
        });
    }
}
