/*
 * Shows one owned collectible and starts its transfer to another user. The item id comes from the
 * "ucgId" extra; getData posts it, parses "data" into an OrderNFTDetailBean, and dataInflate fills
 * the image, owner phone, status icons, brand and token id, plus one row for each circulation
 * record. The send_to, to_close and lucency_view clicks show or hide the transfer panel. send_now
 * calls sendToNow, which posts the typed target together with ucgId. When the server returns
 * doneeCode 1, it opens DonateActivity with the recipient and coupon; otherwise it shows the
 * server's doneeCodeMsg.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.CouponInfoBean;
import top.caldaza.hxtp.model.DoneeDetailBean;
import top.caldaza.hxtp.model.OrderNFTDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

/**
 * 我的NFT详情及转赠
 */
public class OrderNFTDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Read from the "ucgId" extra in onCreate and sent to both the detail request and the transfer
     * request.
     */
    private String ucgId = "";
    /**
     * Starts as an empty bean and is replaced by the parsed response before dataInflate reads it.
     */
    private OrderNFTDetailBean ondb = new OrderNFTDetailBean();

    private View sendToArea;
    private EditText toIdET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_nft_detail);

        ucgId = getIntent().getStringExtra("ucgId");

        // The fetch runs only once, from onCreate, so the circulation rows appended by dataInflate
        // are added a single time.
        getData();

        initView();
    }

    private void initView(){
        findViewById(R.id.to_back).setOnClickListener(this);

        findViewById(R.id.send_to).setOnClickListener(this);
        findViewById(R.id.to_close).setOnClickListener(this);
        findViewById(R.id.send_now).setOnClickListener(this);
        findViewById(R.id.lucency_view).setOnClickListener(this);

        toIdET = findViewById(R.id.to_id);
        sendToArea = findViewById(R.id.send_to_area);

        ((TextView) findViewById(R.id.title)).setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                closeActivity();
                break;

            case R.id.send_to:
                sendToArea.setVisibility(View.VISIBLE);
                break;

            // Both views share this branch, so either one hides the transfer panel.
            case R.id.to_close:
            case R.id.lucency_view:
                sendToArea.setVisibility(View.GONE);
                break;

            case R.id.send_now:
                sendToNow();
                break;
        }
    }

    //请求网络
    private void getData(){
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

        HttpEncryptRequestParams p = new HttpEncryptRequestParams();
        p.put("ucgId", ucgId);

        HttpRequest.post(Constant.GET_ORDER_NFTDETAIL, p, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if(code == 200){
                        Gson gson = new Gson();
                        String dataStr = response.getString("data");

                        ondb = gson.fromJson(dataStr, OrderNFTDetailBean.class);
                        dataInflate();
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

    private void sendToNow(){
        String toID = toIdET.getText().toString();
        // An empty target is rejected with a toast before any request is sent.
        if(StringUtil.isEmpty(toID)){
            ToastUtil.shortShow("请输入目标信息");
            return;
        }

        final LoadingProgressDialog lpd =  LoadingProgressDialog.show(this,"",false);

        HttpEncryptRequestParams p = new HttpEncryptRequestParams();
        p.put("inputText", toID);
        p.put("ucgId", ucgId);

        // The request sends the raw typed text as "inputText" together with ucgId; the server
        // decides whether the transfer may go ahead.
        HttpRequest.post(Constant.SEND_TO_DETAIL, p, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if(code == 200){
                        JSONObject jo = response.getJSONObject("data");

                        // Any value other than 1 only shows the server's doneeCodeMsg text and
                        // stays on this screen.
                        int doneeCode = jo.getInt("doneeCode");
                        if(doneeCode == 1){ //可以转赠
                            Gson gson = new Gson();

                            DoneeDetailBean ddb = gson.fromJson(jo.getString("increaseUserData"), DoneeDetailBean.class);
                            // The recipient and the coupon are each wrapped in a one-element
                            // ArrayList because putParcelableArrayListExtra takes an ArrayList.
                            // DonateActivity finds them under the keys "DoneeDetail" and
                            // "CouponInfo".
                            ArrayList<DoneeDetailBean> ddbL = new ArrayList<>();
                            ddbL.add(ddb);

                            CouponInfoBean cib = gson.fromJson(jo.getString("orderCoupon"), CouponInfoBean.class);
                            ArrayList<CouponInfoBean> cibL = new ArrayList<>();
                            cibL.add(cib);

                            Intent intent = new Intent(OrderNFTDetailActivity.this, DonateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putParcelableArrayListExtra("DoneeDetail", ddbL);
                            intent.putParcelableArrayListExtra("CouponInfo", cibL);
                            intentTo(intent);
                        }else{
                            ToastUtil.shortShow(jo.getString("doneeCodeMsg"));
                        }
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

    private void dataInflate(){
        TextView tv;

        ImageView iv = findViewById(R.id.goods_img);
        ImageLoadUtil.loadImage(ondb.indexImage, iv, R.drawable.loading);

        tv = findViewById(R.id.goods_name);
        tv.setText(ondb.cgName);

        tv = findViewById(R.id.user_phone);
        tv.setText(ondb.collectionUserPhone);

        // nftStatus "1" shows the zzz image on zzz and a checked radio on zzcg. Any other value
        // marks zzz checked and zzcg unchecked.
        if("1".equals(ondb.nftStatus)){
            iv = findViewById(R.id.zzz);
            iv.setImageDrawable(getDrawable(R.drawable.zzz));
            iv = findViewById(R.id.zzcg);
            iv.setImageDrawable(getDrawable(R.drawable.radio_checked));
        }else{
            iv = findViewById(R.id.zzz);
            iv.setImageDrawable(getDrawable(R.drawable.radio_checked));
            iv = findViewById(R.id.zzcg);
            iv.setImageDrawable(getDrawable(R.drawable.radio));
        }

        tv = findViewById(R.id.fxf_name);
        tv.setText(ondb.brandName);

        tv = findViewById(R.id.token_id);
        tv.setText(ondb.collectionGoodsId);

        // One inflated row per circulation record is appended to transfer_area, showing its phone,
        // time and hash. The container is not cleared first, which relies on dataInflate running
        // only once.
        LinearLayout ll = findViewById(R.id.transfer_area);
        for(OrderNFTDetailBean.NftCirculation nc : ondb.nftCirculationList){
            View contentView = View.inflate(this, R.layout.order_nft_detail_item, null);
            tv = contentView.findViewById(R.id.phone);
            tv.setText(nc.phone);
            tv = contentView.findViewById(R.id.time);
            tv.setText(nc.nftHashTime);
            tv = contentView.findViewById(R.id.hash);
            tv.setText(nc.nftHash);

            ll.addView(contentView);
        }
    }
}
