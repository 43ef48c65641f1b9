/*
 * Shows a two-level category picker above a grid of collections, and reloads the grid whenever the
 * chosen pair changes. On the first resume with no categories loaded, getSearchData fetches the
 * category tree. initSearchCondition then fills level1 and level2 and labels the two selector
 * rows, and searchColl posts the matching child autoId as typeId and passes the result to
 * collInflate. Tapping a selector row makes searchOptionFold fill the shared option area with one
 * row per name. Tapping one of those rows lands in onClick, which updates level1 or level2 and
 * searches again. curLevel records which selector last filled the option area, so onClick knows
 * which level a tapped row belongs to.
 */
package top.caldaza.hxtp.ui.compose;

import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.CollComposeBean;
import top.caldaza.hxtp.model.ComposeTypeModel;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.util.UserUtil;

public class ComposeFragment extends Fragment implements View.OnClickListener{
	private View view;

	private LinearLayout collTypeLL;
	private LinearLayout collLevelLL;
	private LinearLayout searchOptionAreaLL;
	private View noResultV;
	
	private GridView searchResultGV;
	
	/**
	 * Holds the last result list; collInflate and the item click listener both read it, so a later
	 * search changes what each grid position maps to.
	 */
	private List<CollComposeBean> ccbList = null;

	/**
	 * Category tree of top-level entries, each with a sonTypeList holding the second level; it
	 * stays empty until a fetch succeeds with code 200, which makes onResume try again on the next
	 * resume.
	 */
	private List<ComposeTypeModel> ctmList = new ArrayList<>();
	
	/**
	 * Set to 1 when the option area lists top-level names, 2 when it lists second-level names, and
	 * 0 before any selector is opened.
	 */
	private int curLevel = 0;
	/**
	 * Selected names, matched against kindsName rather than ids; they stay empty until
	 * initSearchCondition fills them.
	 */
	private String level1 = "";
	private String level2 = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_compose, container, false);
		initView();
		Log.e("ComposeFragment onCreat", "===="+this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetches only while the tree is empty, so coming back to the fragment keeps the current
		// selection instead of resetting it.
		if(ctmList.size()==0){
			getSearchData();
		}
	}

	private void initView() {
		noResultV=view.findViewById(R.id.no_result);
		searchResultGV = view.findViewById(R.id.search_result);

		view.findViewById(R.id.search).setOnClickListener(this);
		
		searchOptionAreaLL = view.findViewById(R.id.search_option_area);
		searchOptionAreaLL.setOnClickListener(this);
		collTypeLL = view.findViewById(R.id.coll_type);
		collTypeLL.setOnClickListener(this);
		collLevelLL = view.findViewById(R.id.coll_level);
		collLevelLL.setOnClickListener(this);
	}
	
	private void getSearchData(){
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		HttpRequest.get(Constant.GET_COMPOSE_TYPE, params, new HttpCallBack() {
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if(response.getInt("code")==200){
						Gson gson = new Gson();
						String data = response.getString("data");
						// Replaces the whole tree; initSearchCondition then keeps any names
						// already selected.
						ctmList= gson.fromJson(data, new TypeToken<List<ComposeTypeModel>>(){}.getType());
						initSearchCondition();
					}else{
						ToastUtil.shortShow(response.getString("msg"));
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void initSearchCondition(){
		for(ComposeTypeModel model:ctmList){
			// Only an empty level1 takes a name, so level1 ends as the first top-level kindsName,
			// and level2 likewise ends as the first child name met across all entries in list
			// order; for example the tree A{a1,a2}, B{b1} on a fresh fragment gives level1 A and
			// level2 a1.
			level1 = StringUtil.isEmpty(level1)?model.kindsName:level1;
			List<ComposeTypeModel> level2List = model.sonTypeList;
			for(ComposeTypeModel model2:level2List){
				level2 = StringUtil.isEmpty(level2)?model2.kindsName:level2;
			}
		}
		// The label of each selector row is taken to be its first child, cast to TextView.
		TextView typeItem = (TextView)collTypeLL.getChildAt(0);
		typeItem.setText(level1);
		
		TextView levelItem = (TextView)collLevelLL.getChildAt(0);
		levelItem.setText(level2);
		searchColl();
	}
	private void searchColl(){
		String typeId="";
		// Finds the autoId of the child named level2 under the entry named level1; if no pair
		// matches, typeId stays empty and is sent as is, and if names repeat, the last match wins.
		for(ComposeTypeModel model:ctmList){
			if(level1.equals(model.kindsName)){
				List<ComposeTypeModel> level2List = model.sonTypeList;
				for(ComposeTypeModel model2:level2List){
					if(level2.equals(model2.kindsName)){
						typeId = model2.autoId;
					}
				}
			}
		}
		
		// The dialog is dismissed in onFailure and in the finally of onSuccess, so it closes
		// whether parsing works or throws.
		final LoadingProgressDialog lpd = LoadingProgressDialog.show(getContext(), "", true);
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		params.put("typeId", typeId);
		Log.e("typeId", typeId);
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
						ccbList= gson.fromJson(data, new TypeToken<List<CollComposeBean>>(){}.getType());
						collInflate();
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
	
	private void collInflate(){
		// A null or empty result shows the no-result view and hides the grid.
		if(ccbList!=null && ccbList.size()>0){
			noResultV.setVisibility(View.GONE);
			searchResultGV.setVisibility(View.VISIBLE);
			searchResultGV.setAdapter(new CollGridAdapter(ccbList));
			searchResultGV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int bIndex, long id) {
					// Without login, the tap opens the login screen instead of the detail.
					if(!UserUtil.isLogin()){
						jumptoLogin();
						return;
					}
					Log.e("onItemClick", ""+bIndex);
					// The position indexes the field, which holds the same list that was passed to
					// the adapter.
					CollComposeBean hbm = ccbList.get(bIndex);
					// Opens ComposeDetailActivity with the item's cgId; the launch goes through
					// MainActivity.intentTo, so this fragment must be hosted by a MainActivity or
					// the cast throws.
					Intent intent = new Intent();
					intent.setClass(getActivity(), ComposeDetailActivity.class);
					intent.putExtra("cgId", hbm.cgId);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					((MainActivity)getActivity()).intentTo(intent);
				}
			});
		}else{
			noResultV.setVisibility(View.VISIBLE);
			searchResultGV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens LoginActivity through MainActivity.intentFromBottom, which carries the same
	 * requirement that a MainActivity hosts the fragment.
	 */
	private void jumptoLogin(){
		Intent intent = new Intent();
		intent.setClass(getContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		((MainActivity)getActivity()).intentFromBottom(intent);
	}
	
	/**
	 * Grid adapter over the given list; the click listener reads the list by position and does not
	 * use getItem or getItemId.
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
			// Reuses a recycled cell when one is given, and otherwise inflates the grid item
			// layout.
			if(convertView==null){
				convertView = View.inflate(ComposeFragment.this.getContext(), R.layout.fragment_compose_grid_item, null);
			}
			CollComposeBean hbm = ccbList.get(position);
			ImageView goodsImg = convertView.findViewById(R.id.goods_img);
			ImageLoadUtil.loadImage(hbm.indexImage, goodsImg, R.drawable.loading);
			// Rounds the image corners to the dp_10 radius, and setClipToOutline below makes the
			// drawing follow that outline.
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
		case R.id.search:
			Intent searchIntent = new Intent();
			searchIntent.setClass(getActivity(), SearchComposeActivity.class);
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			((MainActivity)getActivity()).intentTo(searchIntent);
			break;
		// Tapping the option area itself, outside any row, closes it.
		case R.id.search_option_area:
			searchOptionAreaLL.setVisibility(View.GONE);
			break;
		case R.id.coll_type:
			// Lists every top-level name; searchOptionFold highlights the current level1.
			List<String> typeList = new ArrayList<>();
			for(ComposeTypeModel model:ctmList){
				typeList.add(model.kindsName);
			}
			searchOptionFold(1, this.level1, typeList);
			break;
		case R.id.coll_level:
			// Lists only the children of the entry named level1.
			List<String> levelList = new ArrayList<>();
			for(ComposeTypeModel model:ctmList){
				if(level1.equals(model.kindsName)){
					List<ComposeTypeModel> type2List = model.sonTypeList;
					for(ComposeTypeModel model2:type2List){
						levelList.add(model2.kindsName);
					}
				}
			}
			searchOptionFold(2, this.level2, levelList);
			break;
		// Handles an option row, whose tag holds its name while curLevel says which selector
		// produced it.
		case R.id.content:
			String tag = (String)v.getTag();
			if(this.curLevel==1){
				TextView typeTextView = (TextView)collTypeLL.getChildAt(0);
				typeTextView.setText(tag);
				level1=tag;
				//判断新一级分类下是否包含当前二级分类，包含，二级分类就不需要重新赋值了
				boolean level2IsIn=false;
				// level2Head records the first child name under the new level1, to be used as the
				// fallback.
				String level2Head="";
				r:
				for(ComposeTypeModel model:ctmList){
					if(level1.equals(model.kindsName)){
						List<ComposeTypeModel> level2List = model.sonTypeList;
						for(ComposeTypeModel model2:level2List){
							level2Head = StringUtil.isEmpty(level2Head)?model2.kindsName:level2Head;
							if(StringUtil.isEquals(model2.kindsName, this.level2)){
								level2IsIn=true;
								break r;
							}
						}
					}
				}
				// Example: with level2 a1 and new level1 B{b1}, a1 is not found, so level2 becomes
				// b1; picking A again while a2 is selected keeps a2. If the new entry has no
				// children, level2 stays unchanged.
				if(!level2IsIn && StringUtil.isNotEmpty(level2Head)){
					level2=level2Head;
				}
				TextView levelTextView = (TextView)collLevelLL.getChildAt(0);
				levelTextView.setText(level2);
			}else{
				level2=tag;
				TextView levelTextView = (TextView)collLevelLL.getChildAt(0);
				levelTextView.setText(level2);
			}
			// Every pick closes the option area and runs the search again with the new pair.
			searchOptionAreaLL.setVisibility(View.GONE);
			searchColl();
			break;
		default:
			break;
		}
	}
	private void searchOptionFold(int curLevel,String defTextStr,List<String> collTypeList){
		// Tapping the same selector while its list is open only closes the list; otherwise the
		// area is rebuilt for the new level. For example, tapping coll_type twice first sets
		// curLevel to 1 and opens the list, then closes it.
		if(this.curLevel==curLevel && searchOptionAreaLL.getVisibility()==View.VISIBLE){
			searchOptionAreaLL.setVisibility(View.GONE);
		}else{
			this.curLevel=curLevel;
			searchOptionAreaLL.removeAllViews();
			for(String model:collTypeList){
				View collTypeV = View.inflate(this.getContext(), R.layout.fragment_compose_search_option, null);
				TextView collTypeTV = collTypeV.findViewById(R.id.content);
				collTypeTV.setText(model);
				// The selected name is shown in blue and the others in white.
				if(model.equals(defTextStr)){
					collTypeTV.setTextColor(getResources().getColor(R.color.colorBlue));
				}else{
					collTypeTV.setTextColor(getResources().getColor(R.color.colorWhite));
				}
				collTypeTV.setTag(model);
				// Rows call back into onClick under the content id.
				collTypeTV.setOnClickListener(this);
				searchOptionAreaLL.addView(collTypeV);
			}
			searchOptionAreaLL.setVisibility(View.VISIBLE);
		}
	}
}
