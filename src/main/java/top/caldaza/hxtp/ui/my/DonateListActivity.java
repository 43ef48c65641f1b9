/*
 * Shows the user's transfer records as a list and lets them switch between sent and received
 * records. onResume and each tab click call getData. getData posts the current type behind a
 * loading dialog, replaces donateList with the parsed array and calls dataInflate. dataInflate
 * shows either the list or the empty view and restyles the tabs. LVAdapter reads donateList and
 * the type field directly, so both are set before it is notified. Row clicks are routed back to
 * the activity's onClick, which takes the bean from the clicked view's tag and opens the detail
 * screen.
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
import top.caldaza.hxtp.model.DonateListBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;

public class DonateListActivity extends BaseActivity implements View.OnClickListener{
	private View noDataView;
	private ListView listView; 
	/**
	 * Replaced whole by each successful response rather than changed in place; the adapter always
	 * reads this field, so reassigning it and notifying is enough.
	 */
	private List<DonateListBean> donateList = new ArrayList<DonateListBean>();
	private LVAdapter lvAdpt = new LVAdapter();
	//1转赠，2收到
	private String type = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate_list);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the list after returning from the detail screen;
		// type keeps its value, so the last chosen tab is the one reloaded.
		getData();
	}

	private void initView(){
		findViewById(R.id.to_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText("转赠记录");
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.recieve).setOnClickListener(this);
		noDataView = findViewById(R.id.no_data);
		listView = findViewById(R.id.listview);
		listView.setAdapter(lvAdpt);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.item_container:
				// getView rebinds this tag on every call, so it holds the bean of the row the
				// recycled view currently shows.
				DonateListBean bean = (DonateListBean)v.getTag();
				gotoDetail(bean);
				break;
			case R.id.recieve:
				type = "2";
				getData();
				break;
			case R.id.send:
				type = "1";
				getData();
				break;
			case R.id.to_back:
				closeActivity();
				break;
			default:
				break;
		}
	}

	private void gotoDetail(DonateListBean bean){
		Intent intent = new Intent(this,DonateDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(DonateDetailActivity.EXTRA_ORDERID, bean.orderRandomId);
		intentTo(intent);
	}

	private void getData(){
		// The dialog is closed in onFailure and in the finally block of onSuccess, so any finished
		// request closes it, including a non-200 code or malformed JSON.
		final LoadingProgressDialog lpd = LoadingProgressDialog.show(this,"",true);
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		// Read when the request is built, so it carries whichever tab was clicked last.
		params.put("increaseType", type);
		HttpRequest.post(Constant.GET_INCREASE_LIST, params, new HttpCallBack(){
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
						//请求成功
						Gson gson = new Gson();
						JSONObject datas = response.getJSONObject("data");
						String listS = datas.getString("increaseInfoBeanList");
						donateList = gson.fromJson(listS, new TypeToken<List<DonateListBean>>() {}.getType());
						dataInflate();
					}else{
						//请求失败
						ToastUtil.shortShow(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					lpd.dismiss();
				}
			}
			
		});
	}

	private void dataInflate(){
		// The adapter is notified only in the non-empty branch; the empty branch hides the list,
		// so stale rows behind it are not seen.
		if(donateList.size() > 0){
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			lvAdpt.notifyDataSetChanged();
		}else{
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}

		// highlight the selected tab
		LinearLayout statusLL=findViewById(R.id.statusLL);
        // Every child of statusLL is reset to 15sp regular before one is marked, so after a switch
        // only one tab stays bold; the cast requires each child to be a TextView.
        for(int i=0;i<statusLL.getChildCount();i++){
            TextView tv=(TextView)statusLL.getChildAt(i);
            tv.setTextSize(15);
            tv.setTypeface(Typeface.DEFAULT);
        }
        TextView selectedTV=null;
        // Type "1" maps to the first child and "2" to the second, so the tab order in the layout
        // must match these values.
        if("1".equals(type)){
            selectedTV=(TextView)statusLL.getChildAt(0);
        } else if("2".equals(type)){
            selectedTV=(TextView) statusLL.getChildAt(1);
        }
        selectedTV.setTextSize(17);
        selectedTV.setTypeface(Typeface.DEFAULT_BOLD);

	}

	/**
	 * getCount reads donateList on each call, so the adapter follows the field after getData
	 * reassigns it.
	 */
	class LVAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return donateList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final DonateListBean bean = donateList.get(position);
			Hold hold = null;
			// Views are looked up once per inflated row and cached in the tag. The click listener
			// is attached only here because the same container view is kept when the row is
			// reused.
			if(convertView == null){
				convertView = View.inflate(DonateListActivity.this, R.layout.donate_list_item, null);
				hold = new Hold();
				hold.statusTV = convertView.findViewById(R.id.status);
				hold.collNameTV = convertView.findViewById(R.id.goods_name);
				hold.dateTV = convertView.findViewById(R.id.date);
				hold.collImgIV = convertView.findViewById(R.id.goods_img);
				
				convertView.setTag(hold);

				hold.itemContainerV = convertView.findViewById(R.id.item_container);
				hold.itemContainerV.setOnClickListener(DonateListActivity.this);
			}else{
				hold = (Hold) convertView.getTag();
			}
			// Rebinding the bean on every call keeps the click target in step with the row's
			// current position.
			hold.itemContainerV.setTag(bean);
			// The label comes from the activity-wide type, not from the bean, so every row in one
			// load shows the same status.
			String type_name = "1".equals(type) ? "转赠" : "收到";
			hold.statusTV.setText(type_name);
			hold.dateTV.setText(bean.payTime);
			hold.collNameTV.setText(bean.cgName);
			ImageLoadUtil.loadImage(bean.cgIndexImage, hold.collImgIV, R.drawable.loading);
			hold.collImgIV.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					// Rounds the corners with a 5dp radius; setClipToOutline below makes the image
					// take this shape.
					outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),
                            getResources().getDimensionPixelSize(R.dimen.dp_5));
				}
			});
			hold.collImgIV.setClipToOutline(true);
			return convertView;
		}
		/**
		 * Child views of one row, cached as the row view's tag.
		 */
		class Hold{
			TextView statusTV;
			ImageView collImgIV;
			TextView collNameTV;
			TextView dateTV;
			View itemContainerV;
		}

		
		
	}
}
