/*
 * Phone sign-in screen that serves both login and first-time registration. Requesting an SMS code
 * validates the number, starts the button countdown, and learns from the response whether the
 * number is already registered. For unregistered numbers an agreement row appears; opening it
 * launches a web page for result, and a returned base64 signature marks the row as checked.
 * Logging in posts code, phone and signature, stores the returned login data, reports login or
 * registration to analytics and closes the screen. The registration flag and signature are state
 * shared between the code request, the agreement flow and the login call, so the code must be
 * requested first.
 */
package top.caldaza.hxtp.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.AliAnalyticsUtil;
import top.caldaza.hxtp.util.UserUtil;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
	private TextView getSmsCodeTV;
	private EditText phoneNumET;
	private EditText phoneET;
	private EditText smsCodeET;
	private LinearLayout toagreementLL;
	/**
	 * Request code that ties the agreement web page started in gotoAgreenment to the result
	 * handled in onActivityResult.
	 */
	private static int CODE_FOR_SIGNED = 123;
	/**
	 * Starts true, so the signature check in loginAndRegist is skipped until a code response
	 * reports regist "0" and flips this to false.
	 */
	private boolean isRigisted = true;
	/**
	 * Base64 signature returned by the agreement page; empty means unsigned, and it is sent as
	 * userSignStr even when empty.
	 */
	private String signedBase64 = "";
	private String agreementUrl;
	/**
	 * Countdown remaining in milliseconds; 60 * 1000 gives sixty one-second ticks before the
	 * button is re-enabled.
	 */
	private int smsecondsS=60 * 1000;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initView();
	}
	
	private void initView()
	{
		getSmsCodeTV = findViewById(R.id.to_getCode);
		phoneNumET = findViewById(R.id.phone);
		// Both fields are bound to the same view, so the number validated from phoneNumET is the
		// number posted from phoneET.
		phoneET = findViewById(R.id.phone);
		smsCodeET = findViewById(R.id.sms_code);
		toagreementLL = findViewById(R.id.to_agreement);
		toagreementLL.setOnClickListener(this);
		findViewById(R.id.to_getCode).setOnClickListener(this);
		findViewById(R.id.to_back).setOnClickListener(this);
		findViewById(R.id.to_wx_login).setOnClickListener(this);
		findViewById(R.id.to_login).setOnClickListener(this);
	}
	private void gotoAgreenment()
	{
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		// The request only checks that the server answers code 200; the page opened is
		// agreementUrl, taken earlier from the SMS-code response, not anything in this reply.
		HttpRequest.get(Constant.POLICY_ADDRESS, params, new HttpCallBack()
		{
			@Override
			public void onFailure()
			{
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}
			public void onSuccess(JSONObject json)
			{
				try
				{
					if(json.getInt("code") == 200)
					{
						Intent intent=new Intent();
						intent.setClass(LoginActivity.this, WebviewActivity.class);
						intent.putExtra(WebviewActivity.EXTRA_URL, agreementUrl);
						intent.setFlags(
								Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intentToResult(intent, CODE_FOR_SIGNED);
					}
					else
					{
						ToastUtil.shortShow(json.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == CODE_FOR_SIGNED && resultCode == RESULT_OK)
		{
			// Only a non-empty signature checks the radio image; the row's first child is assumed
			// to be an ImageView.
			signedBase64 = data.getStringExtra("base64");
			if (StringUtil.isNotEmpty(signedBase64))
			{
				ImageView img=(ImageView) toagreementLL.getChildAt(0);
				img.setImageResource(R.drawable.radio_checked);
			}
		}
	}
	private void loginAndRegist()
	{
		String phone = phoneNumET.getText().toString();
		if (TextUtils.isEmpty(phone))
		{
			ToastUtil.shortShow("请输入手机号码");
			return;
		}
		if (!StringUtil.isPhoneNo(phone))
		{
			ToastUtil.shortShow("请输入正确的手机号码");
			return;
		}
		if (StringUtil.isEmpty(smsCodeET.getText().toString()))
		{
			ToastUtil.shortShow("请输入验证码");
			return;
		}
		// Checks run in order phone, format, code, then signature, and each failure toasts and
		// stops before any request is sent.
		if(!isRigisted&&StringUtil.isEmpty(signedBase64))
		{
			ToastUtil.shortShow("请阅读协议并签名");
			return;
		}
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		params.put("code", smsCodeET.getText().toString());
		params.put("phone", phoneET.getText().toString());
		params.put("userSignStr", signedBase64);
		HttpRequest.post(Constant.PHONE_REGISTER, params, new HttpCallBack()
		{

			@Override
			public void onFailure()
			{
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}
			public void onSuccess(JSONObject json)
			{
				try
				{
					if (json.getInt("code") == 200)
					{
						UserUtil.saveLoginJSON(json.getString("data"));
						// Registered users are reported with the domainId inside data; new users
						// are reported by phone only.
						if(isRigisted) {
                            AliAnalyticsUtil
                                    .userLogin(phoneET.getText().toString(), json.getJSONObject("data").getString("domainId"));
                        }else {
                            AliAnalyticsUtil.userReg(phoneET.getText().toString());
                        }
						closeActivityFromTop();
					}
					else
					{
						AlertMsgDialog.showDialog(LoginActivity.this, json.getString("msg"), null);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	private void getSmsCode()
	{
		String phone = phoneNumET.getText().toString();
		if (TextUtils.isEmpty(phone))
		{
			ToastUtil.shortShow("请输入手机号码");
			return;
		}
		if (!StringUtil.isPhoneNo(phone))
		{
			ToastUtil.shortShow("请输入正确的手机号码");
			return;
		}
		final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", false);
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		params.put("phone", phone);
		HttpRequest.get(Constant.GET_VERIFICATION_CODE, params, new HttpCallBack()
		{

			@Override
			public void onFailure()
			{
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
				lpd.dismiss();
			}
			public void onSuccess(JSONObject json)
			{
				try
				{
					if(json.getInt("code") == 200)
					{
						// The countdown starts only after the server accepts the request, so a
						// failed send leaves the button usable.
						mHandler.post(run);
						JSONObject dataObj = json.getJSONObject("data");
						// A regist value of "0" means unregistered: the agreement row is shown and
						// its URL kept for gotoAgreenment; any other value hides the row.
						if("0".equals(dataObj.getString("regist")))
						{
							isRigisted = false;
							toagreementLL.setVisibility(View.VISIBLE);
							agreementUrl = dataObj.getString("privacyPolicyAddress");
						}
						else
						{
							isRigisted = true;
							toagreementLL.setVisibility(View.GONE);
						}
					}
					else
					{
						ToastUtil.shortShow(json.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					lpd.dismiss();
				}
			}
		});
		
	}
	
	// Countdown for the "get code" button, ticking once per second
	Runnable run = new Runnable() 
	{ 
		public void run()
		{ 
			// Each tick shows the remaining seconds, then subtracts 1000; from 60000 the label
			// reads 60s down to 1s, and the tick that finds 0 restores the button and resets to
			// 60000.
			if(smsecondsS <= 0 ) 
			{
				getSmsCodeTV.setText("获取验证码");
				getSmsCodeTV.setClickable(true);
				getSmsCodeTV.setBackgroundResource(R.drawable.blue_text_but);
				getSmsCodeTV.setTextColor(getResources().getColor(R.color.textColorBlue));
				smsecondsS=60 * 1000;
			} 		
			else
			{ 
				getSmsCodeTV.setBackgroundResource(R.drawable.grey_text_but);
				getSmsCodeTV.setTextColor(getResources().getColor(R.color.textColorGrey));
				// A non-clickable view does not deliver taps to onClick, so getSmsCode cannot be
				// re-entered during the countdown.
				getSmsCodeTV.setClickable(false);
				getSmsCodeTV.setText(smsecondsS / 1000 + "s"); 		
				mHandler.postDelayed(this, 1000); 
				smsecondsS -= 1000; 
			} 
		} 
	}; 

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing pending ticks stops the runnable from touching views after the activity is
		// gone.
		mHandler.removeCallbacks(run);
	}

	@Override
	public void onBackPressed()
	{
		closeActivityFromTop();
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.to_back :
				closeActivityFromTop();
				break;
			case R.id.to_getCode :
				getSmsCode();
				break;
			case R.id.to_agreement :
				// Tapping the row discards any existing signature and unchecks the image, so
				// reopening the agreement always requires a fresh signature.
				if(StringUtil.isNotEmpty(signedBase64))
				{
					signedBase64 = "";
					ImageView img=(ImageView) toagreementLL.getChildAt(0);
					img.setImageResource(R.drawable.radio);
				}
				gotoAgreenment();
				break;
			case R.id.to_login :
				loginAndRegist();
				break;
		}
	}
}
