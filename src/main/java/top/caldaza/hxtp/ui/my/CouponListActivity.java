/*
 * Lists the user's coupons from the server, filtered by one of three tabs. The type field holds
 * the active filter. Both onResume and each tab tap call getData, which posts type to
 * GET_COUPON_LIST, replaces couponList with the parsed response and calls dataInflate. dataInflate
 * switches between the list and an empty view and bolds the tab label that matches type. LVAdapter
 * reads couponList on every call, so replacing the list and notifying the adapter is enough to
 * redraw the rows.
 */
package top.caldaza.hxtp.ui.my;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.kr.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.CouponInfoBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

public class CouponListActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Replaced as a whole by each successful response. LVAdapter reads this field directly on
     * every call, so a newly assigned list is picked up at the next refresh.
     */
    private List<CouponInfoBean> couponList = new ArrayList<>();
    private ListView listView;
    private LVAdapter lvAdpt = new LVAdapter();
    private View noDataView;

    /**
     * Filter sent to the server: empty for the first tab, "1" for the second and "2" for the
     * third. dataInflate maps the same three values to the label it highlights.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_list);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume rather than onCreate reloads the list every time the screen comes
        // back into view, keeping the last chosen filter.
        getData();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        TextView titleTV = findViewById(R.id.title);
        titleTV.setText("优惠券");

        findViewById(R.id.tab_one).setOnClickListener(this);
        findViewById(R.id.tab_two).setOnClickListener(this);
        findViewById(R.id.tab_three).setOnClickListener(this);

        noDataView = findViewById(R.id.no_data);
        listView = findViewById(R.id.listview);
        listView.setAdapter(lvAdpt);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.tab_one:
                type = "";
                getData();
                break;
            case R.id.tab_two:
                type = "1";
                getData();
                break;
            case R.id.tab_three:
                type = "2";
                getData();
                break;
        }
    }

    private void getData() {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("type", type);
        HttpRequest.post(Constant.GET_COUPON_LIST, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject result) {
                // Only code 200 replaces the list. Any other code shows the server's msg and
                // leaves the previous list and highlight as they were. The finally block dismisses
                // the loader on every path, including a JSON parse error.
                try {
                    if (result.getInt("code") == 200){
                        Gson gson = new Gson();
                        // The array comes as JSON text under data.couponInfoBeanList, and Gson
                        // turns it into the typed list through the TypeToken.
                        String jd = result.getJSONObject("data").getString("couponInfoBeanList");
                        couponList = gson.fromJson(jd, new TypeToken<List<CouponInfoBean>>(){}.getType());

                        dataInflate();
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

    private void dataInflate() {
        // With no coupons the adapter is not notified; the list is hidden and the empty view is
        // shown instead. The next non-empty result calls notifyDataSetChanged.
        if (couponList.size() > 0){
            listView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            lvAdpt.notifyDataSetChanged();
        }else {
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
        TextView selectedTV = null;
        LinearLayout statusLL = findViewById(R.id.statusLL);

        // Every child of statusLL is first reset to 15sp normal text, so only the label chosen
        // below ends up bold at 17sp. Each child is cast to TextView, so all of them must be
        // TextViews.
        for (int i = 0; i < statusLL.getChildCount(); i++){
            TextView tv = (TextView)statusLL.getChildAt(i);
            tv.setTextSize(15f);
            tv.setTypeface(Typeface.DEFAULT);
        }
        // Type maps to a child index: empty to 0, "1" to 1 and "2" to 2. onClick only ever assigns
        // these three values, so selectedTV is set before it is used.
        if ("".equals(type)){
            selectedTV = (TextView)statusLL.getChildAt(0);
        }else if ("1".equals(type)){
            selectedTV = (TextView)statusLL.getChildAt(1);
        }
        else if ("2".equals(type)){
            selectedTV = (TextView)statusLL.getChildAt(2);
        }
        selectedTV.setTextSize(17f);
        selectedTV.setTypeface(Typeface.DEFAULT_BOLD);

    }

    /**
     * Builds one row per couponList entry by position. getItem returns null and getItemId returns
     * 0 for every position, so this adapter gives no item object and no stable id.
     */
    class LVAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return couponList.size();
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
            CouponInfoBean coupon = couponList.get(position);
            Hold hold;
            // Rows are recycled. A new row is inflated and its child views are cached in a Hold
            // stored as its tag; a reused row gets its Hold back from the tag, so findViewById is
            // not repeated for each bind.
            if (null == convertView){
                convertView = View.inflate(CouponListActivity.this, R.layout.coupon_list_item, null);
                hold = new Hold();
                hold.nameTV = convertView.findViewById(R.id.name);
                hold.timeTV = convertView.findViewById(R.id.time);
                hold.amountTV = convertView.findViewById(R.id.amount);
                hold.statusIV = convertView.findViewById(R.id.status);
                hold.bgIV = convertView.findViewById(R.id.bg);

                convertView.setTag(hold);
            }else {
                hold = (Hold)convertView.getTag();
            }
            hold.nameTV.setText(coupon.title);
            hold.timeTV.setText(coupon.cuStartTime + " - " + coupon.cuEndTime);
            hold.amountTV.setText("¥" + coupon.money);
            // Each branch sets both the seal visibility and the background, because a recycled row
            // may still show the previous coupon's state. useStatus "1" gets the used seal and "2"
            // the expired seal, both on the coupon_used background; any other value hides the seal
            // and uses the plain coupon background.
            if ("1".equals(coupon.useStatus)){
                hold.statusIV.setVisibility(View.VISIBLE);
                hold.statusIV.setImageResource(R.drawable.seal_used);

                hold.bgIV.setImageResource(R.drawable.coupon_used);
            }else if ("2".equals(coupon.useStatus)){
                hold.statusIV.setVisibility(View.VISIBLE);
                hold.statusIV.setImageResource(R.drawable.seal_expired);

                hold.bgIV.setImageResource(R.drawable.coupon_used);
            }else {
                hold.statusIV.setVisibility(View.GONE);

                hold.bgIV.setImageResource(R.drawable.coupon);
            }
            return convertView;
        }

        class Hold{
            TextView nameTV;
            TextView timeTV;
            TextView amountTV;
            ImageView statusIV;

            ImageView bgIV;
        }
    }
}
