/*
 * Shows one transfer order, whose id comes from the EXTRA_ORDERID extra. Each onResume posts that
 * id to INCREASE_ORDER_DETAIL and, on code 200, fills the views from the parsed DonateDetailBean.
 * Both the on-screen back view and the system back key go through doBack, which reads EXTRA_FROM
 * to choose between closing the screen and returning to MainActivity.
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
import com.kr.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.DonateDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

public class DonateDetailActivity extends BaseActivity implements View.OnClickListener{
    public static final String EXTRA_FROM = "jump_from";
    public static final String EXTRA_ORDERID = "order_id";

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_detail);

        // Read once here and reused by every getData call.
        orderId = getIntent().getStringExtra(EXTRA_ORDERID);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume reloads the details each time the screen returns to the foreground,
        // not just when it is first created.
        getData();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);

        TextView titleTV = findViewById(R.id.title);
        titleTV.setText("转赠详情");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.to_back:
                doBack();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * When EXTRA_FROM is "push", the back key and the back button go to the main screen. Any
     * other or missing value closes it.
     */
    private void doBack() {
        String from = getIntent().getStringExtra(EXTRA_FROM);
        if (!"push".equals(from)){
            closeActivity();
        }else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
            // creating another one on top of it.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            closeTo(mainIntent);
        }
    }

    private void getData() {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("orderRandomId", orderId);
        HttpRequest.post(Constant.INCREASE_ORDER_DETAIL, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Only code 200 fills the views; otherwise the server's msg is shown and the
                    // views keep what the layout set. The finally block dismisses the loader on
                    // every path.
                    if (result.getInt("code") == 200){
                        Gson gson = new Gson();
                        String jd = result.getString("data");
                        DonateDetailBean doneeBean = gson.fromJson(jd, DonateDetailBean.class);

                        dataInflate(doneeBean);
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

    private void dataInflate(DonateDetailBean bean) {
        TextView goods_name = findViewById(R.id.goods_name);
        goods_name.setText(bean.collectionName);
        TextView pay_price = findViewById(R.id.pay_price);
        pay_price.setText("¥ " + bean.increaseCharge);
        TextView from = findViewById(R.id.from);
        // The sender and recipient lines each join a name and a phone number with a single space.
        from.setText(bean.userName + " " + bean.userPhone);
        TextView to = findViewById(R.id.to);
        to.setText(bean.doneeName + " " + bean.doneePhone);
        TextView date = findViewById(R.id.date);
        date.setText(bean.payTime);


        ImageView goodsImgIV = findViewById(R.id.goods_img);
        ImageLoadUtil.loadImage(bean.indexImage, goodsImgIV, R.drawable.loading);

        // The outline is a rectangle covering the view's current size, with corner radius taken
        // from the dp_10 dimension. setClipToOutline then makes the image draw inside it, giving
        // rounded corners. Because getOutline reads the width and height each time it is called,
        // the shape follows later layout changes.
        goodsImgIV.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0,0,view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_10));
            }
        });
        goodsImgIV.setClipToOutline(true);
    }
}
