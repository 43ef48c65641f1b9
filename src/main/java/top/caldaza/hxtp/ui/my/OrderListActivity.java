/*
 * Shows the user's orders, filtered by a status tab, and reloads them on every resume using the
 * last filter that loaded successfully. Each tab calls getData with a type code; the list under
 * "data.orderInfoBeanList" replaces orderListBean, and dataInflate then either refreshes the
 * adapter or shows the empty view, records the type and highlights the matching tab. LVAdapter
 * binds each order to a row and stores the OrderDetailBean as a tag on the row's clickable views.
 * The activity's onClick reads that tag back to open the order detail or the pay screen.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.OrderDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.goods.GoodsPayActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

/**
 * 我的订单
 */
public class OrderListActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Backing list for LVAdapter. Each successful response replaces it with a new list rather than
     * adding to it, and the adapter reads it again through getCount and getView.
     */
    private List<OrderDetailBean> orderListBean = new ArrayList<>();
    /**
     * Created with the activity; initView attaches it to the ListView before any data arrives,
     * when getCount is still 0.
     */
    private LVAdapter lvAdpt = new LVAdapter();
    private ListView listView;
    private View noOrderView;

    /**
     * Current filter: "" for all orders, otherwise a status code. It is only updated in
     * dataInflate after a successful load, so a failed tab request leaves the previous filter for
     * onResume to reload.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads with the remembered filter, so returning from the detail or pay screen shows
        // fresh statuses.
        getData(type);
    }

    private void initView(){
        findViewById(R.id.to_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("我的订单");

        findViewById(R.id.all_order).setOnClickListener(this);
        findViewById(R.id.wait_pay).setOnClickListener(this);
        findViewById(R.id.already_pay).setOnClickListener(this);
        findViewById(R.id.timeout_close).setOnClickListener(this);

        noOrderView = findViewById(R.id.no_order);

        listView = findViewById(R.id.listview);
        listView.setAdapter(lvAdpt);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                closeActivity();
                break;

            // Tab type codes: "" all, "0" waiting for payment, "1" paid, "2" closed after timeout.
            // "0" is also the orderStatus for which rows show the pay button and countdown.
            case R.id.all_order:
                getData("");
                break;
            case R.id.wait_pay:
                getData("0");
                break;
            case R.id.already_pay:
                getData("1");
                break;
            case R.id.timeout_close:
                getData("2");
                break;

            // Both row clicks get their order from the tag that getView sets on each bind, so a
            // recycled row still gives its current order.
            case R.id.item_container:
                OrderDetailBean odb = (OrderDetailBean) v.getTag();
                gotoDetail(odb);
                break;

            case R.id.to_pay:
                OrderDetailBean odb2 = (OrderDetailBean) v.getTag();
                Intent intent = new Intent(this, GoodsPayActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The order id, goods name, image and price are handed to the pay screen as
                // extras.
                intent.putExtra(GoodsPayActivity.EXTRA_ORDERID, odb2.orderRandomId);
                intent.putExtra(GoodsPayActivity.EXTRA_GNAME, odb2.cgName);
                intent.putExtra(GoodsPayActivity.EXTRA_GIMG, odb2.cgIndexImage);
                intent.putExtra(GoodsPayActivity.EXTRA_GPRICE, odb2.payMoney);

                intentTo(intent);
                break;
        }
    }

    //进入详情页
    private void gotoDetail(OrderDetailBean odb){
        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra(OrderDetailActivity.EXTRA_ORDERID, odb.orderRandomId);
        intentTo(intent);
    }

    //请求网络
    private void getData(final String type){
        // The dialog is dismissed in onFailure, or in the finally block on the success path even
        // when parsing throws.
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);

        HttpEncryptRequestParams p = new HttpEncryptRequestParams();
        p.put("orderType", type);

        HttpRequest.post(Constant.GET_ORDERS_LIST, p, new HttpCallBack() {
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
                        // The order array sits one level down, under data.orderInfoBeanList. The
                        // anonymous TypeToken keeps the generic type so Gson builds
                        // OrderDetailBean elements.
                        String dataStr = response.getJSONObject("data").getString("orderInfoBeanList");

                        // The field is reassigned, not filled in place; the adapter reads the
                        // field itself, so notifyDataSetChanged in dataInflate picks up the new
                        // list.
                        orderListBean = gson.fromJson(dataStr, new TypeToken<List<OrderDetailBean>>(){}.getType());
                        dataInflate(type);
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

    private void dataInflate(String type){
        this.type = type;
        // An empty result hides the ListView and shows the no_order view instead. The adapter is
        // not notified in that branch, but the list is not visible.
        if(orderListBean.size() > 0){
            listView.setVisibility(View.VISIBLE);
            noOrderView.setVisibility(View.GONE);
            lvAdpt.notifyDataSetChanged();
        }else{
            listView.setVisibility(View.GONE);
            noOrderView.setVisibility(View.VISIBLE);
        }

        // statusLL's children are cast to TextView and taken in tab order: all, waiting, paid,
        // closed. Every child is first reset to 15sp normal, then only the selected tab is set to
        // 17sp bold.
        LinearLayout ll = findViewById(R.id.statusLL);
        for (int i = 0; i < ll.getChildCount(); i++) {
            TextView tv = (TextView) ll.getChildAt(i);
            tv.setTextSize(15f);
            tv.setTypeface(Typeface.DEFAULT);
        }

        TextView clickedTV = null;
        // type only ever holds one of the four codes passed from onClick or the initial "", and
        // each code maps to one child index, 0 to 3.
        if("".equals(type)){
            clickedTV = (TextView) ll.getChildAt(0);
        }else if("0".equals(type)){
            clickedTV = (TextView) ll.getChildAt(1);
        }else if("1".equals(type)){
            clickedTV = (TextView) ll.getChildAt(2);
        }else if("2".equals(type)){
            clickedTV = (TextView) ll.getChildAt(3);
        }
        clickedTV.setTextSize(17f);
        clickedTV.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Row adapter over orderListBean using a cached holder. Click handling reads each row's bean
     * from view tags, not from getItem or getItemId.
     */
    class LVAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return orderListBean.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Hold hold;

            View contentView = convertView;
            OrderDetailBean odb = orderListBean.get(position);

            // A row is inflated only when there is no recycled view to reuse. The holder is
            // attached with setTag, and the click listeners are set once here, because the bean
            // they act on is read from the tag at click time.
            if(contentView == null){
                contentView = View.inflate(OrderListActivity.this, R.layout.order_list_item, null);
                hold = new Hold();

                hold.orderNoTV = contentView.findViewById(R.id.order_no);
                hold.orderStatusTV = contentView.findViewById(R.id.order_status);
                hold.goodsNameTV = contentView.findViewById(R.id.goods_name);
                hold.goodsUnitPriceTV = contentView.findViewById(R.id.unit_price);
                hold.goodsCntTV = contentView.findViewById(R.id.goods_count);
                hold.goodsAmountTV = contentView.findViewById(R.id.goods_amount);
                hold.toPayTV = contentView.findViewById(R.id.to_pay);
                hold.payCountDownTV = contentView.findViewById(R.id.pay_count_down);
                hold.goodsImgIV = contentView.findViewById(R.id.goods_img);

                contentView.setTag(hold);

                hold.itemContainerV = contentView.findViewById(R.id.item_container);
                hold.itemContainerV.setOnClickListener(OrderListActivity.this);

                hold.toPayTV.setOnClickListener(OrderListActivity.this);
            }else{
                hold = (Hold) contentView.getTag();
            }

            // Tags are rewritten on every bind, so a reused row never keeps the previous order's
            // bean.
            hold.itemContainerV.setTag(odb);
            hold.toPayTV.setTag(odb);

            hold.orderNoTV.setText(odb.orderRandomId);
            hold.orderStatusTV.setText(OrderDetailBean.getNameByStatus(odb.orderStatus));
            hold.goodsNameTV.setText(odb.cgName);
            hold.goodsUnitPriceTV.setText("¥"+odb.payMoney);
            // The amount line also shows payMoney, the same value as the unit price.
            hold.goodsAmountTV.setText("实付款 ¥"+odb.payMoney);

            // Only unpaid orders show the pay button and the countdown. subPayTime is split as
            // seconds: for example 125 gives 125 / 60 = 2 and 125 % 60 = 5, which formats as
            // "剩02分05秒自动关闭". The text is fixed when the row is bound and does not tick.
            if("0".equals(odb.orderStatus)){
                hold.toPayTV.setVisibility(View.VISIBLE);
                hold.payCountDownTV.setVisibility(View.VISIBLE);

                String minute = String.format("%02d", odb.subPayTime / 60);
                String second = String.format("%02d", odb.subPayTime % 60);
                hold.payCountDownTV.setText("剩"+minute+"分"+second+"秒自动关闭");
            }else{
                hold.toPayTV.setVisibility(View.GONE);
                hold.payCountDownTV.setVisibility(View.GONE);
            }

            ImageLoadUtil.loadImage(odb.cgIndexImage, hold.goodsImgIV, R.drawable.loading);

            // Rounds the thumbnail with radius dp_5, sized from the view's current dimensions.
            hold.goodsImgIV.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_5));
                }
            });
            hold.goodsImgIV.setClipToOutline(true);

            return contentView;
        }

        /**
         * Caches each row's view lookups so that rebinding a recycled row needs no further
         * findViewById calls.
         */
        class Hold{
            View itemContainerV;
            TextView orderNoTV, orderStatusTV, goodsNameTV, goodsUnitPriceTV, goodsCntTV, goodsAmountTV, toPayTV, payCountDownTV;
            ImageView goodsImgIV;
        }
    }


}
