/*
 * Confirms and pays for transferring a collection item to another user. The donee details and the
 * starting coupon selection arrive in intent extras, and the chosen coupon id and price are then
 * kept in fields. Tapping the coupon line opens ChoseCouponActivity for a result, and
 * couponInflate recomputes the amount due. Paying posts the order and coupon ids to SAND_PAY. The
 * screen then either finishes at once when the server reports the order as paid, or passes the
 * returned sign to the payment library's cashier; any other activity result triggers an
 * order-status check.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.CouponInfoBean;
import top.caldaza.hxtp.model.DoneeDetailBean;
import top.caldaza.hxtp.model.OrderDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.goods.ChoseCouponActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

public class DonateActivity extends BaseActivity implements View.OnClickListener{
    private TextView shouldPayPricetTV;
    private TextView couponInfoTV;

    /**
     * Both beans are read once in onCreate as the first element of the parcelable list extras
     * "DoneeDetail" and "CouponInfo"; each extra must hold at least one element, since get(0) is
     * called without a check.
     */
    DoneeDetailBean doneeBean;
    CouponInfoBean couponBean;

    private String choosedCouponId;//选中的优惠卷id
    private String choosedCouponPrice;//选中的优惠卷金额
    /**
     * Set only from couponBean in initView. The chooser result does not update it, so the "N
     * available" text always uses this starting count.
     */
    private int canUseCouponCnt;//可用优惠卷数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);

        doneeBean = (DoneeDetailBean) getIntent().getParcelableArrayListExtra("DoneeDetail").get(0);
        couponBean = (CouponInfoBean) getIntent().getParcelableArrayListExtra("CouponInfo").get(0);

        initView();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        findViewById(R.id.to_pay).setOnClickListener(this);

        TextView titleTV = findViewById(R.id.title);
        titleTV.setText("转赠详情");
        TextView nameTV = findViewById(R.id.name);
        nameTV.setText(doneeBean.doneeName);
        TextView phoneTV = findViewById(R.id.phone);
        phoneTV.setText(doneeBean.doneePhone);
        TextView addrTV = findViewById(R.id.bc_address);
        addrTV.setText(doneeBean.doneeBlockChainAddress);

        ImageView ciCover = findViewById(R.id.fxf_iv);
        ImageLoadUtil.loadImage(doneeBean.ciCover, ciCover);

        TextView ciNameTV = findViewById(R.id.fxf_name);
        ciNameTV.setText(doneeBean.ciName);

        TextView collectionNameTV = findViewById(R.id.goods_name);
        collectionNameTV.setText(doneeBean.collectionName);

        ImageView indexImageIV = findViewById(R.id.goods_img);
        ImageLoadUtil.loadImage(doneeBean.indexImage, indexImageIV);

        TextView goods_price = findViewById(R.id.goods_price);
        goods_price.setText("¥" + doneeBean.increaseCharge);

        // Starts at the full increaseCharge; couponInflate below overwrites it with the discounted
        // amount when a coupon is already chosen.
        shouldPayPricetTV = findViewById(R.id.pay_price);
        shouldPayPricetTV.setText("¥" + doneeBean.increaseCharge);

        couponInfoTV = findViewById(R.id.coupon_info);
        couponInfoTV.setOnClickListener(this);

        //展示传递过来的已选优惠卷信息和可用优惠卷数量
        choosedCouponId = couponBean.cuRandomId;
        choosedCouponPrice = couponBean.money;

        canUseCouponCnt = couponBean.canUseNum;

        couponInflate();
    }

    private void couponInflate() {
        // With no coupon chosen, the label shows how many coupons can be used, in blue when there
        // are any and otherwise as a "none available" text in white.
        if (StringUtil.isEmpty(choosedCouponId)){
            if (canUseCouponCnt > 0){
                couponInfoTV.setText(canUseCouponCnt + "张可用");
                couponInfoTV.setTextColor(getResources().getColor(R.color.colorBlue));
            }else {
                couponInfoTV.setText("无可用");
                couponInfoTV.setTextColor(getResources().getColor(R.color.colorWhite));
            }
            //代金卷清空，则应付款展示为原价
            shouldPayPricetTV.setText("¥"+doneeBean.increaseCharge);
        }else {
            couponInfoTV.setText("-¥ " + choosedCouponPrice);
            couponInfoTV.setTextColor(getResources().getColor(R.color.colorBlue));
            //否则使用代金卷
            BigDecimal donateCharge = new BigDecimal(doneeBean.increaseCharge);
            BigDecimal coupon = new BigDecimal(choosedCouponPrice);
            BigDecimal subtract = donateCharge.subtract(coupon).setScale(2, RoundingMode.HALF_UP);

            if (subtract.floatValue() < 0){
                shouldPayPricetTV.setText("¥ " + "0.00");
            }else {
                shouldPayPricetTV.setText("¥ " + subtract.toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.to_pay:
                sandePay();
                break;
            case R.id.coupon_info:
                Intent it = new Intent(this, ChoseCouponActivity.class);
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing chooser instance forward
                // instead of stacking a new one. The current coupon id is passed along, and
                // request code 400 is what onActivityResult uses to recognise the chooser's
                // result.
                it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                it.putExtra(ChoseCouponActivity.EXTRA_COUPON_ID, choosedCouponId);
                intentToResult(it, 400);
                break;
        }
    }

    private void sandePay() {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", false);

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("orderId", doneeBean.orderId);
        // choosedCouponId is empty when no coupon is chosen, and it is sent unchanged.
        params.put("cuRandomId", choosedCouponId);

        HttpRequest.post(Constant.SAND_PAY, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(final JSONObject obj) {
                try {
                    // A non-200 code shows msg and returns early; the finally block still
                    // dismisses the loader.
                    if (obj.getInt("code") != 200){
                        ToastUtil.shortShow(obj.getString("msg"));
                        return;
                    }
                    final String payStatus = obj.getJSONObject("data").getString("payStatus");

                    // payStatus "1" skips the cashier and runs the success path directly. Any
                    // other value needs appPaySign under data; if it is missing, the JSONException
                    // is caught and nothing else happens.
                    if ("1".equals(payStatus)) {//已付款 不能进行支付
                        doPaySuccess();
                    }else {
                        String appPaySign = obj.getJSONObject("data").getString("appPaySign");
                        doSandpay(appPaySign);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    lpd.dismiss();
                }
            }
        });
    }

    /**
     * Shared by both success paths, the immediate "already paid" reply and the order check in
     * onActivityResult. It shows a long toast and closes the screen.
     */
    private void doPaySuccess() {
        ToastUtil.longShow("恭喜您转赠成功。");
        closeActivity();
    }

    private void doSandpay(String appPaySign) {
        // The listener only surfaces errors as a toast; its onSuccess does nothing. doPaySuccess
        // is reached after the cashier only through the order-status query in onActivityResult.
        PayUtil.CashierPaySingle(this, appPaySign, new OnPayResultListener() {
            @Override
            public void onSuccess(OrderInfo orderInfo) {

            }

            @Override
            public void onError(String errorMessage) {
                ToastUtil.longShow(errorMessage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 400 is the coupon chooser. A null data intent leaves the current selection
        // and the amount shown unchanged.
        if (requestCode == 400){
            if (null == data){
                return;
            }
            // The chooser gives back a coupon's id and price, or both empty for "no coupon", which
            // couponInflate shows as the full price.
            choosedCouponId = data.getStringExtra(ChoseCouponActivity.EXTRA_COUPON_ID);
            choosedCouponPrice = data.getStringExtra(ChoseCouponActivity.EXTRA_COUPON_PRICE);

            couponInflate();
        }else {//支付回调
            // Every request code other than 400 is handled as the return from payment. The order
            // is fetched by its id, and only orderStatus "1" counts as paid and closes the screen
            // through doPaySuccess; any other status shows a retry dialog and keeps the screen
            // open.
            final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

            HttpEncryptRequestParams params = new HttpEncryptRequestParams();
            params.put("orderRandomId", doneeBean.orderId);
            HttpRequest.post(Constant.GET_ORDER_DETAIL, params, new HttpCallBack() {
                @Override
                public void onFailure() {
                    ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                    lpd.dismiss();
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result.getInt("code") == 200){
                            Gson gson = new Gson();
                            String jd = result.getString("data");
                            OrderDetailBean orderBean = gson.fromJson(jd, OrderDetailBean.class);
                            if ("1".equals(orderBean.orderStatus)){//已支付
                                doPaySuccess();
                            }else {
                                AlertMsgDialog.showDialog(DonateActivity.this, "支付失败，请重试。", "确定", false, null);
                            }
                        }else {
                            ToastUtil.shortShow(result.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        lpd.dismiss();
                    }
                }
            });
        }
    }
}
