/*
 * Shows one goods order awaiting payment, loads its detail from the server to start a
 * payment-deadline countdown and preselect a coupon, and recomputes the payable price whenever a
 * coupon is picked in ChoseCouponActivity. The pay button posts the order and coupon to SAND_PAY.
 * If the server reports the order unpaid, the returned signature goes to PayUtil's cashier;
 * otherwise the screen closes with a success toast. onActivityResult either applies a newly chosen
 * coupon (request 400) or refetches the detail to choose between success and a retry dialog. The
 * Alipay and WeChat paths each pair a server request with an SDK call and open
 * GoodsPaySuccActivity on success.
 */
package top.caldaza.hxtp.ui.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;
import com.pay.paytypelibrary.base.OnPayResultListener;
import com.pay.paytypelibrary.base.OrderInfo;
import com.pay.paytypelibrary.base.PayUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.OrderDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.wxapi.WXPayApi;
import top.caldaza.hxtp.wxapi.WXpayModel;

public class GoodsPayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys for the order id, name, image and price. gPrice must be a decimal string
     * such as "10.00", because couponInflate parses it with BigDecimal once a coupon applies.
     */
    public static String EXTRA_ORDERID = "data_orderid";
    private String payOrderId = "";

    public static String EXTRA_GNAME = "goods_name";
    private String gName = "";

    public static String EXTRA_GIMG = "goods_img";
    private String gImg = "";

    public static String EXTRA_GPRICE = "goods_price";
    private String gPrice = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_buy);
        // These overwrite the empty-string defaults, and a missing extra leaves the field null.
        payOrderId = getIntent().getStringExtra(EXTRA_ORDERID);
        gName = getIntent().getStringExtra(EXTRA_GNAME);
        gImg = getIntent().getStringExtra(EXTRA_GIMG);
        gPrice = getIntent().getStringExtra(EXTRA_GPRICE);

        // initView must run before getData, because the detail callback writes into the TextViews
        // that initView looks up.
        initView();

        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the one-second countdown from reposting itself and touching views after the screen
        // is gone.
        mHandler.removeCallbacks(run);
    }

    private void initView(){

        findViewById(R.id.to_back).setOnClickListener(this);
        findViewById(R.id.to_pay).setOnClickListener(this);
        TextView title = findViewById(R.id.title);
        title.setText("支付订单");
        ((TextView)findViewById(R.id.goods_name)).setText(gName);
        ((TextView)findViewById(R.id.unit_price)).setText("¥ " + gPrice);
        // The full price is shown until the detail arrives and couponInflate may lower it.
        shouldPayPricetTV = findViewById(R.id.pay_price);
        shouldPayPricetTV.setText("¥ " + gPrice);
        couponInfoTV = findViewById(R.id.coupon_info);
        couponInfoTV.setOnClickListener(this);
        ImageView gImgV = findViewById(R.id.goods_img);
        ImageLoadUtil.loadImage(gImg, gImgV, R.drawable.loading);

        payCountDownTV = findViewById(R.id.pay_count_down);

    }

    private void getData(){

        getDetail(new CallBack() {
            @Override
            public void onSuccess(OrderDetailBean detailBean) {

                // subPayTime is treated as seconds left, since the runnable subtracts one every
                // 1000 ms. A value of zero or less keeps the countdown hidden and never starts it.
                countDown = detailBean.subPayTime;
                if(countDown > 0) {
                    payCountDownTV.setVisibility(View.VISIBLE);
                    mHandler.post(run);
                }

                // These are the server's preselected coupon and usable count. orderCoupon must be
                // present in the detail, and an empty cuRandomId means no coupon is applied.
                choosedCouponId = detailBean.orderCoupon.cuRandomId;
                choosedCouponPrice = detailBean.orderCoupon.money;
                canUseCouponCnt = detailBean.orderCoupon.canUseNum;

                couponInflate();
            }
        });

    }

    /**
     * Renders the coupon row and payable price from choosedCouponId, choosedCouponPrice and
     * canUseCouponCnt. It runs after the detail load and again after each coupon pick, so it must
     * rebuild both texts completely every time.
     */
    private void couponInflate(){
        if(StringUtil.isEmpty(choosedCouponId)){
            if(canUseCouponCnt > 0){
                couponInfoTV.setText(canUseCouponCnt + "张可用");
                couponInfoTV.setTextColor(getResources().getColor(R.color.colorBlue));
            }else{
                couponInfoTV.setText("无可用");
                couponInfoTV.setTextColor(getResources().getColor(R.color.colorWhite));
            }
            shouldPayPricetTV.setText("¥ " + gPrice);
        }else{
            couponInfoTV.setText("-¥ " + choosedCouponPrice);
            couponInfoTV.setTextColor(getResources().getColor(R.color.colorBlue));
            // Example: gPrice "10.00" and coupon "3.5" give 6.50. Coupon "12" gives -2.00, which
            // the branch below shows as 0.00. sandePay sends only the coupon id, never this
            // figure.
            BigDecimal gP = new BigDecimal(gPrice);
            BigDecimal coP = new BigDecimal(choosedCouponPrice);
            BigDecimal spricet = gP.subtract(coP).setScale(2, RoundingMode.HALF_UP);
            if(spricet.floatValue() < 0){
                shouldPayPricetTV.setText("¥ 0.00");
            }else{
                shouldPayPricetTV.setText("¥ " + spricet.toString());
            }

        }
    }

    /**
     * getDetail calls this only when the response has code 200 and its data field is parsed. Error
     * codes and failures never reach it.
     */
    interface CallBack{
        void onSuccess(OrderDetailBean detailBean);
    }

    private int countDown = 0;
    private TextView payCountDownTV;
    private TextView shouldPayPricetTV;
    private Handler mHandler = new Handler();
    /**
     * Each tick shows countDown as minutes and seconds, then reposts itself one second later. For
     * example, 125 shows "02" and "05". When countDown is no longer positive, it shows the closed
     * text and stops reposting.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            if(countDown > 0) {
                String mm = String.format("%02d", countDown / 60);
                String ss = String.format("%02d", countDown % 60);
                payCountDownTV.setText("请在" + mm + "分" + ss + "秒内完成付款");
                mHandler.postDelayed(this, 1000);
            }else {
                payCountDownTV.setText("订单已超时关闭");
            }
            // The decrement follows the display, so the first tick shows the full subPayTime and
            // the tick that reaches zero is the last one.
            countDown--;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.to_pay:
                sandePay();
                break;
            case R.id.coupon_info:
                // Passes the current coupon id so the picker knows it. The choice comes back under
                // request code 400 to onActivityResult.
                Intent intent = new Intent(this, ChoseCouponActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(ChoseCouponActivity.EXTRA_COUPON_ID, choosedCouponId);
                intentToResult(intent, 400);
                break;
        }

    }

    private void doPaySuccess(){
        ToastUtil.longShow("恭喜您购买成功。");
        closeActivity();
    }

    private void sandePay(){
        // A non-cancelable spinner blocks repeat taps while the pay request is in flight.
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", false);

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("orderId", payOrderId);
        // The id is null or empty when no coupon applies.
        params.put("cuRandomId", choosedCouponId);
        HttpRequest.post(Constant.SAND_PAY, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {

                    int code = jsonObj.getInt("code");
                    if (code==200) {
                        String payStatus = jsonObj.getJSONObject("data").getString("payStatus");
                        // Any payStatus other than "1" sends appPaySign to the cashier. "1" skips
                        // the cashier and reports success straight away.
                        if(!"1".equals(payStatus)){
                            String payInfo = jsonObj.getJSONObject("data").getString("appPaySign");
                            doSandpay(payInfo);
                        }else{
                            doPaySuccess();
                        }
                    }else {
                        ToastUtil.shortShow(jsonObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the spinner on a 200 response, on an error code and
                    // on a JSON parse failure alike.
                    lpd.dismiss();
                }
            }

            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }
        });

    }

    private void doSandpay(String payInfo){
        // Opens PayUtil's cashier with the server-signed payload. Only onError gives feedback
        // here, by toasting the status text it receives.
        PayUtil.CashierPaySingle(GoodsPayActivity.this, payInfo, new OnPayResultListener() {

            @Override
            public void onSuccess(OrderInfo info) {
            }

            @Override
            public void onError(String stauts) {
                ToastUtil.longShow(stauts);
            }
        });

    }

    private String choosedCouponId;
    private String choosedCouponPrice;
    private int canUseCouponCnt;
    private TextView couponInfoTV;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", "requestCode:" + requestCode + " resultCode:" + resultCode + " intent" + data);
        // Request 400 is the coupon picker, and a null Intent leaves the current coupon untouched.
        if(requestCode == 400){
            if(data == null){
                return;
            }else{
                // An empty returned id makes couponInflate fall back to the usable-count text and
                // the full price.
                choosedCouponId = data.getStringExtra(ChoseCouponActivity.EXTRA_COUPON_ID);
                choosedCouponPrice =  data.getStringExtra(ChoseCouponActivity.EXTRA_COUPON_PRICE);
                couponInflate();
            }
        }else {
            // Any other request code rereads the order from the server. It relies on orderStatus,
            // not resultCode, and treats "1" as paid.
            getDetail(new CallBack() {
                @Override
                public void onSuccess(OrderDetailBean detailBean) {
                    if ("1".equals(detailBean.orderStatus)) {
                        //支付成功
                        doPaySuccess();
                    } else {
                        AlertMsgDialog.showDialog(GoodsPayActivity.this, "支付失败，请重试。", "确定", false, null);
                    }
                }
            });
        }
    }

    private void getDetail(final CallBack cb){
        // This spinner is cancelable, unlike the one in the pay request.
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        // The detail endpoint takes the same id under the key orderRandomId, while the pay
        // endpoints use orderId.
        params.put("orderRandomId", payOrderId);
        HttpRequest.post(Constant.GET_ORDER_DETAIL, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {

                    int code = jsonObj.getInt("code");
                    if (code==200) {
                        // The data field is converted to a string and parsed by Gson only on code
                        // 200. Other codes toast the server's msg and skip the callback.
                        Gson gson = new Gson();
                        String data = jsonObj.getString("data");
                        OrderDetailBean detailBean = gson.fromJson(data, OrderDetailBean.class);
                        cb.onSuccess(detailBean);
                    }else {
                        ToastUtil.shortShow(jsonObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }

            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }
        });
    }

    private static final int SDK_PAY_FLAG = 11;

    /**
     * This handler is created while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread, where finish and starting activities are allowed.
     */
    private AlipayHandler alipayHandler = new AlipayHandler();

    class AlipayHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the result Map that doAlipay gets from payV2. Every entry is
                    // logged before the status is checked.
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultInfo = result.get("resultStatus");
                    Set<String> ketSet = result.keySet();
                    for (String k : ketSet
                            ) {
                        Log.e("pay result", k+ " : " + result.get(k));
                    }

                    // Only resultStatus "9000" opens the success screen. "6001" is ignored
                    // silently, and every other value toasts a retry message.
                    if("9000".equals(resultInfo)){
                        // finish comes before starting the success screen, so this pay screen is
                        // not left beneath it.
                        GoodsPayActivity.this.finish();
                        Intent intent = new Intent(GoodsPayActivity.this, GoodsPaySuccActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(GoodsPaySuccActivity.EXTRA_ORDERID, payOrderId);
                        intentTo(intent);
                    }else if("6001".equals(resultInfo)){
                        //支付取消
                    }else{
                        ToastUtil.longShow("支付发生错误，请重试。");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Fetches the signed order string from the data field and passes it to doAlipay. Non-200 codes
     * toast the server's msg.
     */
    private void aliPay(){
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", false);

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("orderId", payOrderId);
        HttpRequest.post(Constant.ALI_PAY, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {

                    int code = jsonObj.getInt("code");
                    if (code==200) {
                        String paraStr = jsonObj.getString("data");
                        doAlipay(paraStr);
                    }else {
                        ToastUtil.shortShow(jsonObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }

            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }
        });

    }

    private int payType = 2;

    private void doAlipay(final String paraStr) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(GoodsPayActivity.this);
                // payV2 blocks until the SDK returns, so this runs on payThread. The result is
                // passed back through alipayHandler because views must not be touched from this
                // thread.
                Map<String, String> result = alipay.payV2(paraStr, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                alipayHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Requests WeChat pay parameters with payType "1". Success here is code 0, while the other
     * requests in this class check for 200.
     */
    private void wxPay(){
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("orderId", payOrderId);
        params.put("payType", "1");
        HttpRequest.post(Constant.WX_PAY, params, new HttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {

                    int code = jsonObj.getInt("code");
                    if (code==0) {
                        Gson gson = new Gson();
                        String data = jsonObj.getString("data");
                        // WXpayModel holds the parsed data field, which is passed unchanged to
                        // doWXPay.
                        final WXpayModel wXpayModel = gson.fromJson(data, WXpayModel.class);
                        doWXPay(wXpayModel);
                    }else {
                        ToastUtil.shortShow(jsonObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }

            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }
        });
    }

    /**
     * Shows a cancelable spinner while WXPayApi.get() runs the payment. Every callback closes it,
     * and only onComplete finishes this screen and opens GoodsPaySuccActivity with the order id.
     */
    private void doWXPay(WXpayModel wxPayModel) {
        final WXPayApi wxPayApi = WXPayApi.get();
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "微信支付中...", true);
        wxPayApi.doWXPay(wxPayModel, new WXPayApi.Callback() {
            @Override
            public void onComplete() {
                lpd.dismiss();
                GoodsPayActivity.this.finish();
                Intent intent = new Intent(GoodsPayActivity.this, GoodsPaySuccActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(GoodsPaySuccActivity.EXTRA_ORDERID, payOrderId);
                intentTo(intent);
            }

            @Override
            public void onError(String message) {
                Log.e("==", "支付错误" + message);
                ToastUtil.shortShow("支付发生错误，请重试。");
                lpd.dismiss();
            }

            @Override
            public void onCancel() {
                Log.e("==", "支付取消");
                lpd.dismiss();
            }
        });
    }
}
