/*
 * Renders the personal-center tab: a profile header, a set of entries, a prompt about saving a
 * key, and a grid of the user's collection items. initView wires the click listeners and fills the
 * header from the locally stored user, or switches to a logged-out state. It runs when the view is
 * created, after each user-info refresh, and on resume when logged out. When logged in, onResume
 * checks the stored key flags and sends two independent requests: one saves fresh user data and
 * reruns initView, the other rebuilds the grid. onClick routes each entry and sends logged-out
 * users to login first; three entries fetch a URL from the server and open it in a web view.
 */
package top.caldaza.hxtp.ui.my;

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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import top.caldaza.hxtp.model.UserCollectionBean;
import top.caldaza.hxtp.model.UserInfoBean;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.UserUtil;

/**
 * 我的Fragment
 */
public class MyFragment extends Fragment implements View.OnClickListener {
	/**
	 * Inflated once in onCreateView; every lookup below goes through it, so initView and the
	 * inflate methods need onCreateView to have run.
	 */
	private View view;
	private View noCollV;
	private View myCollV;
	private View savePKarea;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my, container, false);
		initView();
		Log.e("MyFragment onCreate","===="+this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The two requests below run independently and may finish in either order, so the header
		// and the grid can update in either order.
		if(UserUtil.isLogin()){
			//检查数字藏品是否已经保存私钥
			comfirmSaveKey();
	
			//更新用户信息
			getUserInfo();
			//从接口获取数字藏品
			getMyColl();

		}else{
			//未登录
			initView();
		}
		Log.e("==","MyFragment onResume");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Running it again re-sets the same listeners and rereads the stored user, so it also serves
	 * as a header refresh.
	 */
	private void initView(){
		((TextView)view.findViewById(R.id.title)).setText("个人中心");
		view.findViewById(R.id.to_back).setVisibility(View.GONE);
		view.findViewById(R.id.user_info).setOnClickListener(this);
		view.findViewById(R.id.my_order).setOnClickListener(this);
		view.findViewById(R.id.coll_record).setOnClickListener(this);
		view.findViewById(R.id.add_group).setOnClickListener(this);
		view.findViewById(R.id.my_coupon).setOnClickListener(this);
		view.findViewById(R.id.share_invite).setOnClickListener(this);
		view.findViewById(R.id.credits_mall).setOnClickListener(this);

		
		
		noCollV = view.findViewById(R.id.no_collection);
		myCollV = view.findViewById(R.id.my_coll);
		
		savePKarea = view.findViewById(R.id.save_pk_area);
		savePKarea.setOnClickListener(this);
		savePKarea.findViewById(R.id.to_sava).setOnClickListener(this);
		savePKarea.findViewById(R.id.had_save).setOnClickListener(this);

		TextView nameTV = view.findViewById(R.id.name);
		nameTV.setOnClickListener(this);
		TextView phoneTV = view.findViewById(R.id.phone);
		TextView toAuthTV = view.findViewById(R.id.to_auth);
		toAuthTV.setOnClickListener(this);
		// The logged-out branch hides the grid here, while in the logged-in branch grid visibility
		// is left to userCollInflate.
		if(UserUtil.isLogin()){
			UserInfoBean userBean = UserUtil.getUserBean();
			phoneTV.setText(userBean.phone);
			// A verified user sees the real name; otherwise the verify link takes its place, so
			// only one of the two is visible.
			if(UserUtil.isRealnameAuth()){
				nameTV.setText(userBean.realName);
				nameTV.setVisibility(View.VISIBLE);
				toAuthTV.setVisibility(View.GONE);
			}else{
				toAuthTV.setVisibility(View.VISIBLE);
				nameTV.setVisibility(View.GONE);
			}
			ImageView userImageIV = view.findViewById(R.id.user_img);
			ImageLoadUtil.loadImage(userBean.headImgUrl, userImageIV, R.drawable.loading);
			userImageIV.setClipToOutline(true);
			userImageIV.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),
							getResources().getDimensionPixelSize(R.dimen.dp_35));
				}
			});
		}else{
			nameTV.setText("未登录");
			phoneTV.setText("登录后可查看数字藏品");
			toAuthTV.setVisibility(View.GONE);
			nameTV.setVisibility(View.VISIBLE);
			noCollV.setVisibility(View.VISIBLE);
			myCollV.setVisibility(View.GONE);
		}
	}

	/**
	 * 检查数字藏品是否已经保存私钥
	 */
	private void comfirmSaveKey(){
		String bcpk = UserSPManager.getVlaueByKey(UserSPManager.BC_PK);
		String hadSave = UserSPManager.getVlaueByKey(UserSPManager.SAVE_PK);
		// The prompt shows only when a key value is stored and the saved flag is still empty.
		// Pressing had_save writes the flag, so the prompt stays hidden on later resumes.
		if(!StringUtil.isEmpty(bcpk) && StringUtil.isEmpty(hadSave)){
			savePKarea.setVisibility(View.VISIBLE);
		}else{
			savePKarea.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo(){
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		HttpRequest.post(Constant.GET_USER_DETAIL, params, new HttpCallBack(){
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 200){
						//请求成功
						String data = response.getString("data");
						
						// Saved before initView runs, and initView reads the user through
						// UserUtil.
						UserUtil.saveLoginJSON(data);
						initView();
					}else{
						//请求失败
						ToastUtil.shortShow(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * 获取用户数字藏品
	 */
	private void getMyColl(){
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		HttpRequest.post(Constant.GET_USER_COLLECTION, params, new HttpCallBack(){
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 200){
						//请求成功
						String data = response.getString("data");
						Gson gson = new Gson();
						// The result may have a null or empty list; userCollInflate checks for
						// both.
						UserCollectionBean ucb = gson.fromJson(data, UserCollectionBean.class);
						userCollInflate(ucb);
					}else{
						//请求失败
						ToastUtil.shortShow(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * 显示用户数字藏品
	 * @param ucb
	 */
	private void userCollInflate(final UserCollectionBean ucb){
		// A null bean, a null list or an empty list each lead to the empty view.
		if(ucb == null || ucb.collectionList == null || ucb.collectionList.size() <= 0){
			noCollV.setVisibility(View.VISIBLE);
			myCollV.setVisibility(View.GONE);
		}else{
			//显示
			noCollV.setVisibility(View.GONE);
			myCollV.setVisibility(View.VISIBLE);
			// The same view held in myCollV, used here as a GridView.
			GridView myGridView = view.findViewById(R.id.my_coll);
			// A new adapter is built on each refresh around this response's bean. The click
			// listener captures the same bean, so positions index the same list.
			myGridView.setAdapter(new CollGridAdapter(ucb));
			myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					UserCollectionBean.Collection c = ucb.collectionList.get(position);
					
					Intent intent = new Intent(getActivity(),OrderNFTDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Both ids are passed under these keys for the detail screen.
					intent.putExtra("ucgId", c.ucgId);
					intent.putExtra("cgId", c.cgId);
					((MainActivity)getActivity()).intentTo(intent);
				}
				
			});
		}
	}

	/**
	 * getCount reads collectionList directly; userCollInflate creates this adapter only when that
	 * list is non-null and non-empty.
	 */
	class CollGridAdapter extends BaseAdapter{
		UserCollectionBean ucb;

		public CollGridAdapter(UserCollectionBean ucb) {
			this.ucb = ucb;
		}

		@Override
		public int getCount() {
			return ucb.collectionList.size();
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
			// Rows are reused without a holder, so their child views are looked up again on every
			// bind.
			if(convertView == null){
				convertView = View.inflate(getContext(), R.layout.fragment_my_grid_item, null);
			}
			UserCollectionBean.Collection c = ucb.collectionList.get(position);
			ImageView imgIV = convertView.findViewById(R.id.goods_img);
			ImageLoadUtil.loadImage(c.cgImage, imgIV, R.drawable.loading);
			imgIV.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),
                            getResources().getDimensionPixelSize(R.dimen.dp_10));
				}
			});
			imgIV.setClipToOutline(true);
			((TextView)convertView.findViewById(R.id.goods_name)).setText(c.cgName);
			((TextView)convertView.findViewById(R.id.buy_time)).setText(c.cgDate);
			return convertView;
		}
		
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Most cases check login first and return without navigating when the user is logged out.
		switch(v.getId()){
			case R.id.user_info:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				intent = new Intent();
				intent.setClass(getContext(), UserInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((MainActivity)getActivity()).intentTo(intent);
				break;
			// In the logged-out state this view shows the not-logged-in text, so tapping it opens
			// login; when logged in the tap does nothing.
			case R.id.name:
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				break;
			case R.id.my_order:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				intent = new Intent();
				intent.setClass(getContext(), OrderListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((MainActivity)getActivity()).intentTo(intent);
				break;
			case R.id.coll_record:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				intent = new Intent();
				intent.setClass(getContext(), DonateListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((MainActivity)getActivity()).intentTo(intent);
				break;
			case R.id.add_group:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				gotoAddGroupH5();
				break;
			case R.id.my_coupon:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				intent = new Intent();
				intent.setClass(getContext(), CouponListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((MainActivity)getActivity()).intentTo(intent);
				break;
			case R.id.share_invite:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				gotoShareInvite();
				break;
			// Not checked for login: initView shows this view only to logged-in users who are not
			// verified. The screen is started for a result with request code 1000.
			case R.id.to_auth:
				//非实名认证
				if(!UserUtil.isRealnameAuth()){
					intent = new Intent();
					intent.setClass(getContext(), RealNameAuthActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					((MainActivity)getActivity()).intentToResult(intent,1000);
				}
				break;
			case R.id.credits_mall:
				//登录验证
				if(!UserUtil.isLogin()){
					jumptoLogin();
					return;
				}
				gotoCreditsMall();
				break;
			// Not checked for login: the prompt area is made visible only by comfirmSaveKey, which
			// onResume calls only when logged in.
			case R.id.to_sava:
				intent = new Intent();
				intent.setClass(getContext(), BlockchainInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((MainActivity)getActivity()).intentTo(intent);
				break;
			case R.id.had_save:
				// Any non-empty value counts as saved, because comfirmSaveKey tests only for
				// emptiness.
				UserSPManager.saveVlaueByKey(UserSPManager.SAVE_PK, "我已保存");
				savePKarea.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * 登录
	 */
	private void jumptoLogin(){
		Intent intent = new Intent();
		intent.setClass(getContext(), LoginActivity.class);
		// Login opens through intentFromBottom, while the other screens open through intentTo.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		((MainActivity)getActivity()).intentFromBottom(intent);
	}

	/**
	 * 跳转到加群H5
	 */
	private void gotoAddGroupH5(){
		// A GET with no parameters whose data field is the URL opened in WebviewActivity.
		// gotoShareInvite and gotoCreditsMall have the same shape and differ only in the endpoint.
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		HttpRequest.get(Constant.WX_ADDRESS, params, new HttpCallBack(){
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 200){
						//请求成功
						String url = response.getString("data");
						Intent intent = new Intent();
						intent.setClass(getContext(), WebviewActivity.class);
						intent.putExtra(WebviewActivity.EXTRA_URL, url);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						((MainActivity)getActivity()).intentTo(intent);
					}else{
						//请求失败
						ToastUtil.shortShow(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * 跳转到分享H5
	 */
	private void gotoShareInvite(){
		// Same flow as gotoAddGroupH5, using the share-invite endpoint.
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		HttpRequest.get(Constant.SHARE_INVITE, params, new HttpCallBack(){
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 200){
						//请求成功
						String url = response.getString("data");
						Intent intent = new Intent();
						intent.setClass(getContext(), WebviewActivity.class);
						intent.putExtra(WebviewActivity.EXTRA_URL, url);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						((MainActivity)getActivity()).intentTo(intent);
					}else{
						//请求失败
						ToastUtil.shortShow(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * 积分商城
	 */
	private void gotoCreditsMall(){
		// Same flow as gotoAddGroupH5, using the credits-mall endpoint.
		HttpEncryptRequestParams params = new HttpEncryptRequestParams();
		HttpRequest.get(Constant.CREDITS_MALL, params, new HttpCallBack(){
			@Override
			public void onFailure() {
				ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("code");
					if(code == 200){
						//请求成功
						String url = response.getString("data");
						Intent intent = new Intent();
						intent.setClass(getContext(), WebviewActivity.class);
						intent.putExtra(WebviewActivity.EXTRA_URL, url);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						((MainActivity)getActivity()).intentTo(intent);
					}else{
						//请求失败
						ToastUtil.shortShow(response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
}
