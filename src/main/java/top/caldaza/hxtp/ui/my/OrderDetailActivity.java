/*
 * Loads one order from the server and shows its goods, prices, coupon, times and status. The order
 * id comes from the launch intent in onCreate, and the fetch runs again on every onResume. getData
 * posts the id, parses the "data" object into an OrderDetailBean with Gson, and passes it to
 * dataInflate, which writes each field into its view. The toolbar back button and the system back
 * key both go through doBack, which returns to the main screen instead of closing when the screen
 * was opened from a push.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.OrderDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra key; only the value "push" changes what doBack does, and any other value or no
     * value simply closes the screen.
     */
    public static final String EXTRA_FROM = "jump_from";

    /**
     * Intent extra key for the order id, which getData sends to the server as "orderRandomId".
     */
    public static final String EXTRA_ORDERID = "order_id";

    /**
     * Read once in onCreate and reused by each fetch that onResume starts.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);

        orderId = getIntent().getStringExtra(EXTRA_ORDERID);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching here rather than in onCreate reloads the details each time the screen comes
        // back to the foreground, not only when it is first created.
        getData();
    }

    private void initView(){
        findViewById(R.id.to_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("订单详情");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                doBack();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through doBack so the system back key behaves the same as the toolbar back
        // button.
        doBack();
    }

    private void doBack(){
        Intent intent = getIntent();
        String from = intent.getStringExtra(EXTRA_FROM);
        // When the screen was opened with EXTRA_FROM "push", back goes to the main screen.
        if(!"push".equals(from)){
            closeActivity();
        }else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity instance to the
            // front instead of stacking a new copy.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            closeTo(mainIntent);
        }
    }

    //请求网络
    private void getData(){
        // The dialog is dismissed on every outcome: in onFailure, and in the finally block on the
        // success path, so a JSONException still dismisses it.
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

        HttpEncryptRequestParams p = new HttpEncryptRequestParams();
        p.put("orderRandomId", orderId);

        HttpRequest.post(Constant.GET_ORDER_DETAIL, p, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing "code" or "msg" field throws JSONException; it is only printed, so
                    // no toast appears in that case.
                    int code = response.getInt("code");
                    if(code == 200){
                        Gson gson = new Gson();
                        String dataStr = response.getString("data");

                        OrderDetailBean odb = gson.fromJson(dataStr, OrderDetailBean.class);
                        dataInflate(odb);
                    }else{
                        String message = response.getString("msg");
                        ToastUtil.shortShow(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    lpd.dismiss();
                }
            }
        });
    }

    private void dataInflate(OrderDetailBean odb){
        TextView tv = findViewById(R.id.goods_name);
        tv.setText(odb.cgName);

        tv = findViewById(R.id.unit_price);
        // Unit and total price both show payMoney, because no quantity is applied.
        tv.setText("¥ "+odb.payMoney);
        tv = findViewById(R.id.total_price);
        tv.setText("¥ "+odb.payMoney);
        // pay_price is only written when payRealMoney is non-empty; otherwise the view keeps
        // whatever text the layout gives it.
        if(StringUtil.isNotEmpty(odb.payRealMoney)){
            tv = findViewById(R.id.pay_price);
            tv.setText("¥ "+odb.payRealMoney);
        }

        tv = findViewById(R.id.order_no);
        tv.setText(odb.orderRandomId);

        // orderCoupon is read directly, so the response must carry an orderCoupon object; an empty
        // money value hides the whole coupon row.
        if(StringUtil.isEmpty(odb.orderCoupon.money)){
            findViewById(R.id.coupon_area).setVisibility(View.GONE);
        }else{
            findViewById(R.id.coupon_area).setVisibility(View.VISIBLE);
            tv = findViewById(R.id.coupon_amount);
            tv.setText("-¥ "+ odb.orderCoupon.money);
        }

        tv = findViewById(R.id.create_time);
        tv.setText(odb.createTime);
        tv = findViewById(R.id.pay_time);
        tv.setText(odb.payTime);
        tv = findViewById(R.id.order_status);
        tv.setText(OrderDetailBean.getNameByStatus(odb.orderStatus));

        ImageView iv = findViewById(R.id.goods_img);
        ImageLoadUtil.loadImage(odb.cgIndexImage, iv, R.drawable.loading);

        // The outline is computed from the view's current width and height, so the rounded corners
        // of radius dp_10 follow the laid-out size. setClipToOutline then crops the loaded image
        // to that shape.
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_10));
            }
        });
        iv.setClipToOutline(true);
    }
}
