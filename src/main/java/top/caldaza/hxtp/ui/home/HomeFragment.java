/*
 * Builds the home screen: a login prompt the user can dismiss, a banner pager that cycles
 * endlessly inside the list header, and a list of goods below it. Two GET requests fill the banner
 * and goods fields on creation and on every pull-to-refresh. Each request handles its own answer,
 * so they may finish in either order. A 200 answer is parsed with Gson and then turned into a
 * fresh adapter that keeps the list it was given. A single click listener routes taps by view id
 * and reads the clicked item from the view's tag.
 */
package top.caldaza.hxtp.ui.home;

import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.BannerBean;
import top.caldaza.hxtp.model.IndexCollectionBean;
import top.caldaza.hxtp.ui.goods.GoodsDetailActivity;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.NestViewPager;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.UserUtil;

/**
 * Keeps the last parsed banner and goods answers in fields, and rebuilds the matching adapter each
 * time a new answer arrives.
 */
public class HomeFragment extends Fragment{

    private View view;
    private SwipeRefreshLayout srefreshLayout;
    private ListView listView;
    private View listViewHeader;
    private NestViewPager bannerVP;
    private LinearLayout viewIndicatorLL;
    /**
     * Holds one dot per banner, recreated on each banner answer; VPAdapter.onPageSelected reads it
     * to move the focused dot.
     */
    private ImageView[] indicatorIVs;
    private View loginV;

    /**
     * Starts as an empty bean so the fields are set before any answer; the inflate methods still
     * check for null before use.
     */
    private IndexCollectionBean goods = new IndexCollectionBean();
    private BannerBean banner = new BannerBean();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        srefreshLayout = view.findViewById(R.id.swipeLayout);
        srefreshLayout.setColorSchemeResources(R.color.colorBlue);
        // A refresh sends both requests again, but only the goods callback turns the spinner off.
        srefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGoodsData();
                getBannerData();
                Log.e("onRefresh","====");
            }
        });
        listView = view.findViewById(R.id.listview);
        // The header is inflated with no parent and added here, before goodsInflate later sets the
        // list's adapter.
        listViewHeader = View.inflate(getContext(), R.layout.home_header, null);
        listView.addHeaderView(listViewHeader);
        bannerVP = listViewHeader.findViewById(R.id.vp_banner);
        viewIndicatorLL = listViewHeader.findViewById(R.id.view_indicator);
        loginV = view.findViewById(R.id.login_tip_area);
        loginV.findViewById(R.id.to_login).setOnClickListener(onClickListener);
        loginV.findViewById(R.id.to_close).setOnClickListener(onClickListener);

        // Hides the prompt right away for a logged-in user; onResume repeats the check so the
        // prompt also disappears after returning from login.
        if(UserUtil.isLogin()){
            loginV.setVisibility(View.GONE);
        }

        Log.e("homefragment onCreate","===="+this);
        // The first load; each answer fills only its own part, so the order in which they complete
        // does not matter.
        getBannerData();
        getGoodsData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(UserUtil.isLogin()){
            loginV.setVisibility(View.GONE);
        }
        Log.e("homefragment onResume","====");
    }

    /**
     * 请求banner数据
     */
    private void getBannerData() {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        HttpRequest.get(Constant.INDEX_BANNER, params, new HttpCallBack(){
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }
            @Override
            public void onSuccess(JSONObject json) {
                if (!isAdded()) return; // the user left before the answer came
                try {
                    int code = json.getInt("code");
                    if (code==200){
                        Gson gson = new Gson();
                        String dataString = json.getString("data");
                        banner = gson.fromJson(dataString,BannerBean.class);
                        bannerInflate();
                    }else {
                        ToastUtil.shortShow(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 请求商品数据
     */
    private void getGoodsData() {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        HttpRequest.get(Constant.INDEX_GOODS, params, new HttpCallBack(){
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                srefreshLayout.setRefreshing(false);
            }
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    int code = json.getInt("code");
                    if (code==200){
                        Gson gson = new Gson();
                        String dataString = json.getString("data");
                        goods = gson.fromJson(dataString,IndexCollectionBean.class);
                        goodsInflate();
                    }else {
                        ToastUtil.shortShow(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    srefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * banner 填充
     */
    private void bannerInflate() {
        if (banner!=null&&banner.bannerList!=null&&banner.bannerList.size()!=0){
            int px6 = getResources().getDimensionPixelSize(R.dimen.dp_6);
            // Clears the dots from the previous answer so a refresh does not add a second set.
            viewIndicatorLL.removeAllViews();
            indicatorIVs = new ImageView[banner.bannerList.size()];
            for (int i = 0;i<indicatorIVs.length;i++){
                indicatorIVs[i] = new ImageView(getContext());
                if (i==0) indicatorIVs[i].setBackgroundResource(R.drawable.page_indicator_focused); else indicatorIVs[i].setBackgroundResource(R.drawable.page_indicator);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px6,px6);
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_5);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp_5);
                viewIndicatorLL.addView(indicatorIVs[i],params);
            }
            VPAdapter adapter = new VPAdapter();
            bannerVP.setAdapter(adapter);
            // Starts far from item 0 so the user can swipe left for a long time. With 3 banners
            // the start is item 300000, and 300000 % 3 = 0, so the first banner shows and matches
            // the focused first dot.
            bannerVP.setCurrentItem(100000*banner.bannerList.size());
            // Drops the listener of any earlier adapter, so only the current one updates the dots.
            bannerVP.clearOnPageChangeListeners();
            bannerVP.addOnPageChangeListener(adapter);
        }
    }

    /**
     * 商品列表填充
     */
    private void goodsInflate() {
        if (goods!=null&&goods.indexCollectionBeanList!=null&&goods.indexCollectionBeanList.size()!=0){
            listView.setAdapter(new LVAdapter());
        }
    }

    /**
     * Acts as both the pager adapter and the page listener. getCount returns Integer.MAX_VALUE so
     * the pages never run out, and every position is reduced modulo the banner count.
     */
    class VPAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
        // Its own list, so a later answer that replaces the banner field leaves this adapter whole.
        private final List<BannerBean.Banner> bannerList = banner.bannerList;

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps the virtual position onto a real banner, for example 300004 with 3 banners
            // gives 300004 % 3 = 1, the second banner.
            position = position%bannerList.size();
            BannerBean.Banner bean = bannerList.get(position);
            View bannerItem = View.inflate(getContext(),R.layout.banner_item,null);
            ImageView iv = bannerItem.findViewById(R.id.banner);
            ImageLoadUtil.loadImage(bean.ibImage,iv, R.drawable.loading);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Gives the image rounded corners with a dp_15 radius; setClipToOutline below is what
            // makes the clipping take effect.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_15));
                }
            });
            iv.setClipToOutline(true);
            container.addView(bannerItem);
            // The banner bean travels with the view so the shared listener knows which banner was
            // tapped.
            iv.setTag(bean);
            iv.setOnClickListener(onClickListener);
            return bannerItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            position = position%bannerList.size();
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The dot count matches the banner count from when this adapter was built, so the
            // modulo picks that banner's dot; every other dot is set back to the plain drawable.
            position = position%indicatorIVs.length;
            for (int i = 0;i<indicatorIVs.length;i++){
                if (i==position) indicatorIVs[i].setBackgroundResource(R.drawable.page_indicator_focused); else indicatorIVs[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    /**
     * Supplies one row per goods entry under the banner header, using the list captured when the
     * adapter was built.
     */
    class LVAdapter extends BaseAdapter {
        // Its own list, so a later answer that replaces the goods field leaves this adapter whole.
        private final List<IndexCollectionBean.CollectionBean> list = goods.indexCollectionBeanList;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows may be recycled views, so every field, including the status text, colours and
            // button background, is set again on each call.
            IndexCollectionBean.CollectionBean bean = list.get(i);
            View v = convertView;
            if (v==null){
                v = View.inflate(getContext(),R.layout.home_item,null);
            }
            ImageView iv = v.findViewById(R.id.iv);
            ImageLoadUtil.loadImage(bean.indexImage, iv);
            // Clips the goods image to rounded corners with a dp_30 radius.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_30));
                }
            });
            iv.setClipToOutline(true);
            // Both the image and the buy button carry the bean, and both lead to the same detail
            // screen.
            iv.setTag(bean);
            iv.setOnClickListener(onClickListener);
            TextView buy_tv = v.findViewById(R.id.to_detail);
            buy_tv.setTag(bean);
            buy_tv.setOnClickListener(onClickListener);

            TextView statusTv = v.findViewById(R.id.status);
            // ciStatus "0" shows a blue upcoming label with sellTime, "1" shows a blue on-sale
            // label, and any other value, null included, shows the grey sold-out style.
            if ("0".equals(bean.ciStatus)){
                statusTv.setText("敬请期待：" + bean.sellTime + "开售");
                statusTv.setTextColor(getResources().getColor(R.color.colorBlue));
                buy_tv.setText(bean.sellTime + " 敬请期待");
                buy_tv.setBackground(getResources().getDrawable(R.drawable.blue_gradient_corner_but));
            }else if ("1".equals(bean.ciStatus)){
                statusTv.setText("正在热售");
                statusTv.setTextColor(getResources().getColor(R.color.colorBlue));
                buy_tv.setText("立即购买");
                buy_tv.setBackground(getResources().getDrawable(R.drawable.blue_gradient_corner_but));
            }else {
                statusTv.setText("已售罄");
                statusTv.setTextColor(getResources().getColor(R.color.colorGrey));
                buy_tv.setText("已结束");
                buy_tv.setBackground(getResources().getDrawable(R.drawable.grey_corner_but));
            }

            TextView price_tv = v.findViewById(R.id.goods_price);
            price_tv.setText("¥ " + bean.sellPrice);

            TextView goodsName = v.findViewById(R.id.collection_name);
            goodsName.setText(bean.collectionName);

            ImageView fxfIV = v.findViewById(R.id.fxf_iv);
            // Loads the cover into a round image with a dp_10 size argument.
            ImageLoadUtil.loadCirImage(bean.ciCover, fxfIV, getResources().getDimensionPixelSize(R.dimen.dp_10));
            TextView fxfName = v.findViewById(R.id.fxf_name);
            fxfName.setText(bean.ciName);
            return v;
        }
    }

    /**
     * Routes taps by view id. The goods image and the buy button open the goods detail with the
     * bean's autoId. A banner opens its target. to_login opens the login screen, and to_close only
     * hides the prompt until the next logged-in check.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv:
                case R.id.to_detail:{
                    IndexCollectionBean.CollectionBean tempBean = (IndexCollectionBean.CollectionBean) v.getTag();
                    jumpToGoodsDetail(tempBean.autoId);
                    break;
                }
                case R.id.banner:{
                    BannerBean.Banner tempBean = (BannerBean.Banner) v.getTag();
                    jumpToBannerDetail(tempBean);
                    break;
                }
                case R.id.to_login:{
                    Intent intent = new Intent();
                    intent.setClass(getContext(),LoginActivity.class);
                    // SINGLE_TOP with REORDER_TO_FRONT brings back an existing login screen
                    // instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ((MainActivity)getActivity()).intentFromBottom(intent);
                    break;
                }
                case R.id.to_close:{
                    loginV.setVisibility(View.GONE);
                    break;
                }
            }
        }
    };

    /**
     * banner 跳转
     * @param bean
     */
    private void jumpToBannerDetail(BannerBean.Banner bean) {
        if (2==bean.jumpType) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), WebviewActivity.class);
            intent.putExtra(WebviewActivity.EXTRA_URL,bean.jumpId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ((MainActivity)getActivity()).intentTo(intent);
        }else {
            jumpToGoodsDetail(bean.jumpId);
        }
    }

    /**
     * 跳转商品详情页
     * @param collectionId
     */
    private void jumpToGoodsDetail(String collectionId) {
        Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("collectionId", collectionId);
        ((MainActivity)getActivity()).intentTo(intent);
    }

}
