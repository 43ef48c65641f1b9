/*
 * Screen titled "我的订单" whose back button closes it with the base class's slide. getData takes the
 * status value and requests Constant.GET_ORDERS_LIST, shows a loading dialog, and on code 200
 * parses "data" with Gson into orderList, then calls dataInflate. LVAdapter turns orderList
 * entries into order_list_item rows and reuses views through a Hold stored in each row's tag. Row
 * containers send their clicks to this activity's onClick.
 */
package top.caldaza.hxtp.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.OrderDetailBean;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

public class SampleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts empty, so getCount is 0 before a response; a successful reply replaces the whole list
     * instead of adding to it.
     */
    List<OrderDetailBean> orderList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list);
        initView();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        TextView titleView = findViewById(R.id.title);
        titleView.setText("我的订单");
    }

    @Override
    public void onClick(View v) {
        // Only to_back has a case, so clicks from any other id, including the item_container the
        // adapter wires here, pass through with no action.
        switch (v.getId()) {
            case R.id.to_back :
                closeActivity();
                break;
        }
    }

    /**
     * Sends status as the "status" parameter. A loading dialog is shown first; onFailure closes it,
     * and onSuccess closes it in finally, whether the code is 200, another code, or parsing throws.
     */
    private void getData(int status) {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("status", status);
        HttpRequest.get(Constant.GET_ORDERS_LIST, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    // getInt throws JSONException when "code" is missing or not a number, which
                    // goes to the catch below with no toast.
                    if(object.getInt("code") == 200) {
                        Gson gson = new Gson();
                        String dataStr = object.getString("data");
                        // The anonymous TypeToken keeps the element type List<OrderDetailBean>,
                        // which a plain class literal would lose, so Gson builds OrderDetailBean
                        // objects.
                        orderList = gson.fromJson(dataStr, new TypeToken<List<OrderDetailBean>>() {}.getType());
                        dataInflate();
                    } else {
                        ToastUtil.shortShow(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught, e.g. a missing "data" or "msg" key; the stack
                    // trace is printed and the user sees nothing.
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }
        });
    }

    private void dataInflate() {

    }

    /**
     * Reads orderList through the outer field on each call, so after orderList is reassigned the
     * adapter reports the new list.
     */
    class LVAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return orderList.size();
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
            OrderDetailBean bean = orderList.get(position);
            // Views are looked up only when a row is first inflated and then cached in its tag;
            // recycled rows read that Hold back, so every row must come from this branch.
            if(convertView == null) {
                convertView = View.inflate(SampleActivity.this, R.layout.order_list_item, null);
                hold = new Hold();
                hold.orderNoTV = convertView.findViewById(R.id.order_no);
                hold.orderStatusTV = convertView.findViewById(R.id.order_status);
                hold.goodsCntSumTV = convertView.findViewById(R.id.goods_count);
                hold.goodsAmountTV = convertView.findViewById(R.id.goods_amount);
                hold.containerll = convertView.findViewById(R.id.item_container);
                convertView.setTag(hold);
                // The listener is attached once per inflated row, not on each bind.
                convertView.findViewById(R.id.item_container).setOnClickListener(SampleActivity.this);
            } else {
                hold = (Hold) convertView.getTag();
            }
            // Every text is set on each bind, because a recycled row still shows the previous
            // item; concatenation turns each value into a String.
            hold.orderNoTV.setText("订单号：" + bean.orderRandomId);
            hold.orderStatusTV.setText(bean.orderStatus + "");
            // E.g. buyNumber 3 and payMoney 12.5 give "共3件商品  小计：" and "¥12.5".
            hold.goodsCntSumTV.setText("共" + bean.buyNumber + "件商品  小计：");
            hold.goodsAmountTV.setText("¥" + bean.payMoney);
            return convertView;
        }

        class Hold {
            TextView orderNoTV;
            TextView orderStatusTV;
            TextView goodsAmountTV;
            TextView goodsCntSumTV;
            LinearLayout containerll;
        }
    }

}
