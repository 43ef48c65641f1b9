/*
 * Lets the user pick one coupon from a server-fetched list, or pick none, and hands the choice
 * back to the calling screen as result extras. onCreate reads the currently chosen coupon id from
 * the launching intent, wires the views, then posts the list request. On a 200 code the response's
 * coupon array is parsed with Gson into couponList, and dataInflate switches between the list and
 * the empty view. The adapter reads couponList directly and marks the row whose id matches the
 * incoming one.
 */
package top.caldaza.hxtp.ui.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import java.lang.reflect.Type;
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

public class ChoseCouponActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * These keys serve both for the incoming current id and for the outgoing result extras.
	 */
	public static String EXTRA_COUPON_ID = "coupon_id";
	public static String EXTRA_COUPON_PRICE = "coupon_price";
	
	/**
	 * Overwritten in onCreate with the intent extra, so it is null when the launcher passed no id.
	 */
	private String couponId = "";
	
	private ListView listView;
	private View noDataView;
	private TextView notUseTV;
	private LVAdapter lvAdpt;
	private List<CouponInfoBean> couponList = new ArrayList<CouponInfoBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_coupon_list);
		// Created before initView because initView attaches it to the list.
		lvAdpt = new LVAdapter();
		couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
		initView();
		getData();
	}
	
	private void initView(){
		findViewById(R.id.to_back).setOnClickListener(this);
		notUseTV = findViewById(R.id.not_use_coupon);
		notUseTV.setOnClickListener(this);
		noDataView = findViewById(R.id.no_data);
		listView = findViewById(R.id.listview);
		listView.setAdapter(lvAdpt);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adpt, View itemView, int position, long id) {
				// The position maps straight into couponList because no header rows are added, so
				// it matches the adapter's row order.
				CouponInfoBean bean = couponList.get(position);
				Intent i = new Intent();
				i.putExtra(EXTRA_COUPON_ID, bean.cuRandomId);
				i.putExtra(EXTRA_COUPON_PRICE, bean.money);
				setResult(RESULT_OK, i);
				closeActivity();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_back:
			closeActivity();
			break;
		case R.id.not_use_coupon:
			Intent i = new Intent();
			// Empty strings in both extras with RESULT_OK mean "use no coupon", unlike the back
			// path, which sets no result here.
			i.putExtra(EXTRA_COUPON_ID, "");
			i.putExtra(EXTRA_COUPON_PRICE, "");
			setResult(RESULT_OK, i);
			closeActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取优惠券列表
	 */
	private void getData(){
		final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		params.put("type", "1");
		HttpRequest.post(Constant.GET_COUPON_LIST, params, new HttpCallBack() {
			public void onSuccess(JSONObject result) {
				try {
					// Any other code shows the server's msg text and leaves the current list and
					// views untouched.
					if (result.getInt("code") == 200) {
						JSONObject data = result.getJSONObject("data");
						Gson gson = new Gson();
						String strs = data.getString("couponInfoBeanList");
						Type listType = new TypeToken<List<CouponInfoBean>>() {}.getType();  
						// This replaces the list object rather than refilling it. The adapter
						// reads the field on every call, so it sees the new list after
						// notifyDataSetChanged.
						couponList = gson.fromJson(strs, listType); 
						dataInflate();
					} else {
						ToastUtil.shortShow(result.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs after success, a non-200 code or a JSON parse error alike, so the
					// dialog never stays open.
					lpd.dismiss();
				}
			}
			
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
				lpd.dismiss();
			};
		});
	}
	
	private void dataInflate(){
		// With no coupons the "not use" option is hidden too, since there is nothing to opt out
		// of.
		if (couponList.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			notUseTV.setVisibility(View.VISIBLE);
			lvAdpt.notifyDataSetChanged();
		} else {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			notUseTV.setVisibility(View.GONE);
		}
	}
	
	
	 /******************** 优惠券ListView Adapter ********************/
	class LVAdapter extends BaseAdapter {

		public int getCount() {
			return couponList.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Hold h;
			CouponInfoBean bean = couponList.get(position);
			// Inflates a row only when there is no recycled view, and caches its child views in a
			// Hold tag so later rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = View.inflate(ChoseCouponActivity.this, R.layout.coupon_list_item, null);
				h = new Hold();
				h.nameTV = convertView.findViewById(R.id.name);
				h.timeTV = convertView.findViewById(R.id.time);
				h.amountTV = convertView.findViewById(R.id.amount);
				h.statusIV = convertView.findViewById(R.id.status);
				convertView.setTag(h);
			} else {
				h = (Hold) convertView.getTag();
			}
			h.nameTV.setText(bean.title);
			h.timeTV.setText(bean.cuStartTime+" - "+bean.cuEndTime);
			h.amountTV.setText("¥" + bean.money);
			// Example: if couponId is "X1", only the row whose cuRandomId is "X1" shows
			// radio_checked. Both branches set an image, so a recycled row never keeps a stale
			// check.
			if (StringUtil.isEquals(couponId, bean.cuRandomId)) {
				h.statusIV.setImageResource(R.drawable.radio_checked);
			} else {
				h.statusIV.setImageResource(R.drawable.radio);
			}
			return convertView;
		}

		class Hold {
			TextView nameTV, timeTV,amountTV;
			ImageView statusIV;
		}
	}
}
