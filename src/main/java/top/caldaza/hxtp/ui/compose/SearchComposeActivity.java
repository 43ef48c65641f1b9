/*
 * Lets the user search collections by keyword, keep a keyword history and open a result's detail.
 * On creation the keyword box gets focus after a short delay, and gaining focus shows the stored
 * history as tappable labels. A search can start from the keyboard action, the search button or a
 * history label; in each case it stores the keyword through ComposeSearchSPManager and then posts
 * it. The result grid replaces the history area, and opening a result needs login, otherwise the
 * login screen opens.
 */
package top.caldaza.hxtp.ui.compose;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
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
import top.caldaza.hxtp.model.CollComposeBean;
import top.caldaza.hxtp.sp.ComposeSearchSPManager;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.util.UserUtil;

public class SearchComposeActivity extends BaseActivity implements View.OnClickListener {
	private EditText searchKeywordET;
	private FlexboxLayout historyKeywordsFL;
	private View historyAreaV;
	private View noResultV;
	
	private GridView searchResultGV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_search);
		initView();
	}

	private void initView() {
		findViewById(R.id.to_back).setOnClickListener(this);
		findViewById(R.id.to_search).setOnClickListener(this);
		findViewById(R.id.to_del).setOnClickListener(this);
		findViewById(R.id.clear_keyword).setOnClickListener(this);
		historyKeywordsFL = findViewById(R.id.history_keywords);
		noResultV = findViewById(R.id.no_result);
		searchResultGV = findViewById(R.id.search_result);
		
		historyAreaV = findViewById(R.id.history_area);
		historyAreaV.setOnClickListener(this);
		searchKeywordET=findViewById(R.id.search_keyword);
		// Waits 300 ms before focusing and showing the keyboard; by then the focus listener set
		// further down is in place, so this first focus also shows the history.
		searchKeywordET.postDelayed(new Runnable() {
            @Override
            public void run() {
            	searchKeywordET.requestFocus();  //获取焦点  
                InputMethodManager inputManager =  
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                inputManager.showSoftInput(searchKeywordET, 0);
            }  
        }, 300);
		searchKeywordET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes only the keyboard's search action; other actions return false and get
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword();
					return true;
				}
				return false;
			}
		});
		//显示历史搜索关键字
		searchKeywordET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					showHistory();
				}
			}
		});
	}
	private void showHistory(){
		this.historyAreaV.setVisibility(View.VISIBLE);
		// Rebuilds from storage on each call, so history changes show the next time the box gains
		// focus.
		historyKeywordsFL.removeAllViews();
		List<String> hkList = ComposeSearchSPManager.getHistryKeyword();
		for(String keyword:hkList){
			View keywordV = View.inflate(SearchComposeActivity.this, R.layout.compose_search_item, null);
			TextView label = keywordV.findViewById(R.id.label);
			label.setText(keyword);
			label.setTag(keyword);
			label.setOnClickListener(this);
			historyKeywordsFL.addView(keywordV);
		}
	}
	
	private void searchKeyword(){
		String keyword = searchKeywordET.getText().toString();
		keyword = keyword!=null?keyword.toString():"";
		// Stores the keyword before the request, so it enters history even if the search fails or
		// finds nothing; an empty box is passed on as the empty string.
		ComposeSearchSPManager.saveKeyword(keyword);
		doSearch(keyword);
	}
	
	private void doSearch(String keyword){
		// Dismissed in onFailure and in the finally of onSuccess.
		final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		// Uses the server key exactly as written, on the same list endpoint that ComposeFragment
		// calls with typeId.
		params.put("serarchText", keyword);
		HttpRequest.post(Constant.GET_COMPOSE_LIST2, params, new HttpCallBack() {
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
				lpd.dismiss();
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(response.getInt("code")==200){
						Gson gson = new Gson();
						String data = response.getString("data");
						List<CollComposeBean> ccbList= gson.fromJson(data, new TypeToken<List<CollComposeBean>>(){}.getType());
						searchCollInflate(ccbList);
					}else{
						ToastUtil.shortShow(response.getString("msg"));
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}finally{
					lpd.dismiss();
				}
			}
		});
	}
	

	private void searchCollInflate(final List<CollComposeBean> ccbList){
		// Hides the history and drops focus, so tapping the box again fires the focus listener and
		// shows the history again.
		historyAreaV.setVisibility(View.GONE);
		searchKeywordET.clearFocus();
		// Null or empty results show the no-result view.
		if(ccbList!=null && ccbList.size()>0){
			noResultV.setVisibility(View.GONE);
			searchResultGV.setVisibility(View.VISIBLE);
			searchResultGV.setAdapter(new CollGridAdapter(ccbList));
			searchResultGV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int bIndex, long id) {
					// Without login, the tap opens the login screen instead.
					if(!UserUtil.isLogin()){
						jumptoLogin();
						return;
					}
					Log.e("onItemClick", ""+bIndex);
					// ccbList is the final parameter captured here, the same list that was given
					// to the adapter.
					CollComposeBean hbm = ccbList.get(bIndex);
					Intent intent = new Intent();
					intent.setClass(SearchComposeActivity.this, ComposeDetailActivity.class);
					intent.putExtra("cgId", hbm.cgId);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					SearchComposeActivity.this.intentTo(intent);
				}
			});
		}else{
			noResultV.setVisibility(View.VISIBLE);
			searchResultGV.setVisibility(View.GONE);
		}
	}
	private void jumptoLogin(){
		Intent intent = new Intent();
		intent.setClass(SearchComposeActivity.this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		SearchComposeActivity.this.intentFromBottom(intent);
	}
	/**
	 * Has the same adapter shape as ComposeFragment's; item clicks read the captured list instead
	 * of calling getItem.
	 */
	class CollGridAdapter extends BaseAdapter{
		private List<CollComposeBean> ccbList=new ArrayList<>();
		public CollGridAdapter(List<CollComposeBean> ccbList) {
			this.ccbList=ccbList;
		}
		@Override
		public int getCount() {
			return ccbList.size();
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
			if(convertView==null){
				convertView = View.inflate(SearchComposeActivity.this, R.layout.fragment_compose_grid_item, null);
			}
			CollComposeBean hbm = ccbList.get(position);
			ImageView goodsImg = convertView.findViewById(R.id.goods_img);
			ImageLoadUtil.loadImage(hbm.indexImage, goodsImg, R.drawable.loading);
			// Rounds the corners to dp_10, with setClipToOutline below clipping the drawing to
			// that shape.
			goodsImg.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_10));
				}
			});
			goodsImg.setClipToOutline(true);
			TextView goodsName = convertView.findViewById(R.id.goods_name);
			goodsName.setText(hbm.collectionName);
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_back:
			closeActivity();
			break;
		case R.id.to_search:
			searchKeyword();
			break;
		case R.id.label:
			// A history label's tag holds its keyword, which is copied into the box and searched,
			// so it is stored again.
			String txt = (String)v.getTag();
			searchKeywordET.setText(txt);
			searchKeyword();
			break;
		case R.id.to_del:
			// Clears the stored history and then rebuilds, leaving the history area visible and
			// empty.
			ComposeSearchSPManager.clearAll();
			showHistory();
			break;
		case R.id.clear_keyword:
			// Empties only the box; the history and the results stay.
			searchKeywordET.setText("");
			break;
		default:
			break;
		}
	}
}
