/*
 * Shows the detail screen for one collection item. onCreate reads the collectionId extra into
 * goodsId, and getData posts it; a 200 response is parsed into gdb and handed to dataInflate.
 * dataInflate builds the price, header media, detail images, buyer avatars, footer rows and the
 * buy button state, and an upcoming sale drives the button through the Runnable run, which ticks
 * once a second on mHandler. Buy, share and buyer-list taps each send goodsId again and then open
 * the pay screen or a web page, or fill the overlay list from blb. The header video's position is
 * saved in onPause and restored in onResume.
 */
package top.caldaza.hxtp.ui.goods;

import android.content.Intent;
import android.graphics.Outline;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.ImageLoadUtil;
import com.kr.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.BuyerListBean;
import top.caldaza.hxtp.model.GoodsDetailBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.my.RealNameAuthActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.GifLoadUtil;
import top.caldaza.hxtp.util.UserUtil;

/**
 * The activity is its own click listener, so every button wired here goes through the id switch in
 * onClick.
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Starts as an empty bean and is replaced by the parsed response in getData; buyNow and both
     * adapters read the replaced object.
     */
    private GoodsDetailBean gdb = new GoodsDetailBean();
    /**
     * Replaced on each buyer-list response in getAvatars; AvatarAdapter reads collectionBuyerList
     * from whatever object this holds when it binds a row.
     */
    private BuyerListBean blb = new BuyerListBean();

    private View listHeader;
    private View listFooter;
    MediaPlayer mp;
    /**
     * Created only when the header media type is neither "1" nor "2", and null until then, so the
     * lifecycle methods check it before use.
     */
    private VideoView vv;
    /**
     * Playback position in milliseconds, saved in onPause and passed to seekTo in onResume.
     */
    private int vvPosition;
    private TextView buyNowTV;
    /**
     * Buyer-list overlay; hidden in initView and shown only by a tap on the avatars area.
     */
    private View zjlqContainerV;

    /**
     * Sent as collectionId to the detail, share and buyer-list requests and as cgId to the buy
     * request.
     */
    private String goodsId = "";
    /**
     * Seconds left before the sale opens; set from subSecond in dataInflate and decremented once
     * per tick by run.
     */
    private int countDown = 2;
    /**
     * Created during construction, so the countdown posts run on the main thread and may touch
     * views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_detail);

        // If the extra is absent this replaces the empty default with null.
        goodsId = getIntent().getStringExtra("collectionId");

        // Views are bound before the request so buyNowTV and the overlay exist when the response
        // reaches dataInflate.
        initView();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("onResume","onResume()");
        if(vv != null) {
            // On the first resume vv is still null because the detail response has not arrived, so
            // nothing seeks yet.
            vv.seekTo(vvPosition);
            Log.e("onResume","seekTo" + vvPosition);
            vv.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(vv != null) {
            vv.pause();
            // Read after pausing so the saved position is where playback stopped.
            vvPosition = vv.getCurrentPosition();
            Log.e("onPause",""+vvPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so run no longer updates the button after the activity is
        // destroyed.
        mHandler.removeCallbacks(run);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the buyer-list overlay and only leaves the screen
        // when the overlay is already hidden.
        if(View.VISIBLE == zjlqContainerV.getVisibility()) {
            zjlqContainerV.setVisibility(View.GONE);
        }else {
            closeActivity();
        }
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText("藏品详情");

        findViewById(R.id.to_close).setOnClickListener(this);
        findViewById(R.id.zjlq_floor).setOnClickListener(this);
        findViewById(R.id.share_but).setOnClickListener(this);

        // The overlay starts hidden; onBackPressed relies on its visibility to decide between
        // closing it and leaving.
        zjlqContainerV = findViewById(R.id.zjlq_area);
        zjlqContainerV.setVisibility(View.GONE);

        // No click listener is set here; the buy button becomes clickable only when the status is
        // "1" or the countdown reaches zero.
        buyNowTV = findViewById(R.id.buy_now);
    }
    /**
     * Posts goodsId to the detail endpoint. A code other than 200 shows the server msg, a network
     * failure shows the timeout message, and a JSON error is only printed, leaving the screen
     * unfilled.
     */
    private void getData() {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("collectionId",goodsId);
        HttpRequest.post(Constant.GOODS_DETAIL, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                // 加载失败
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getInt("code") == 200) {
                        //成功
                        Gson gson = new Gson();
                        String data = result.getString("data");
                        gdb = gson.fromJson(data, GoodsDetailBean.class);
                        dataInflate(gdb);
                    } else {
                        ToastUtil.shortShow(result.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Rebuilds the scroll content from scratch: the header, then one image row per detailImage
     * URL, then the footer, so the images sit between them.
     */
    private void dataInflate(GoodsDetailBean gdb) {
        LinearLayout lv = findViewById(R.id.lv_imgs);
        lv.removeAllViews();

        TextView price = findViewById(R.id.goods_price);
        price.setText("¥" + gdb.sellPrice);


        // Status "0" is an upcoming sale. The live countdown starts only when subSecond is between
        // 1 and 86399 seconds; a longer wait or zero and below shows sellTime as plain text
        // instead.
        if("0".equals(gdb.ciStatus)){
            countDown = gdb.subSecond;
            // For example, subSecond 3725 starts run, whose first tick shows 01:02:05.
            if(countDown > 0 && countDown < 24*60*60) {
                mHandler.post(run);
            }else {
                buyNowTV.setText(gdb.sellTime + " 开售");
                buyNowTV.setBackground(getResources().getDrawable(R.drawable.blue_gradient_corner_but));
            }
        }else if("1".equals(gdb.ciStatus)){
            buyNowTV.setText("立即购买");
            buyNowTV.setBackground(getResources().getDrawable(R.drawable.blue_gradient_corner_but));
            buyNowTV.setOnClickListener(this);
        }else{
            buyNowTV.setText("已结束");
            buyNowTV.setBackground(getResources().getDrawable(R.drawable.grey_corner_but));
        }

        listHeader = View.inflate(this, R.layout.goods_detail_header, null);
        lv.addView(listHeader);
        for(String imgUrl : gdb.detailImage){
            View item = View.inflate(this, R.layout.goods_detail_images, null);
            ImageLoadUtil.loadImage(imgUrl, item.findViewById(R.id.img), R.drawable.loading);
            lv.addView(item);
        }

        listFooter = View.inflate(this, R.layout.goods_detail_footer, null);
        lv.addView(listFooter);

        ((TextView)listHeader.findViewById(R.id.goods_name)).setText(gdb.collectionName);
        ((TextView)listHeader.findViewById(R.id.fxf_name)).setText(gdb.ciName);

        // The avatar strip is hidden before the sale; otherwise one image is added per buyerList
        // entry, and a tap on the strip opens the overlay.
        if("0".equals(gdb.ciStatus)) {
            findViewById(R.id.avatars_area).setVisibility(View.GONE);
        }else{
            findViewById(R.id.avatars_area).setVisibility(View.VISIBLE);
            findViewById(R.id.avatars_area).setOnClickListener(this);
            // 头像
            LinearLayout avatarLL = listHeader.findViewById(R.id.avatars);
            avatarLL.removeAllViews();
            for(String img : gdb.buyerList) {
                int avatarW = getResources().getDimensionPixelSize(R.dimen.dp_26);
                int avatarH = getResources().getDimensionPixelSize(R.dimen.dp_26);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarW, avatarH);
                // When dp_20 resolves smaller than dp_26 this margin is negative, so each avatar
                // overlaps the one before it.
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20 ) - getResources().getDimensionPixelSize(R.dimen.dp_26 );

                ImageView iv = new ImageView(this);
                ImageLoadUtil.loadImage(img, iv, R.drawable.loading);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Clips each avatar to a rounded rectangle of radius dp_13, recomputed from the
                // view's current size whenever the outline is requested.
                iv.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int curveRadius = getResources().getDimensionPixelSize(R.dimen.dp_13);
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), curveRadius);
                    }
                });
                iv.setClipToOutline(true);

                avatarLL.addView(iv, lp);
            }
        }

        // Header media type "1" loads a still image, "2" loads a GIF, and any other value is
        // treated as a video URL.
        LinearLayout header = listHeader.findViewById(R.id.goods_img);
        Log.e("headUrl", this.gdb.topShowSrc);
        header.removeAllViews();
        if("1".equals(this.gdb.topShowType)) {
            View item = View.inflate(this, R.layout.goods_detail_header_images, null);
            ImageLoadUtil.loadImage(this.gdb.topShowSrc, item.findViewById(R.id.goods_img), R.drawable.loading);
            header.addView(item);
        }else if("2".equals(this.gdb.topShowType)) {
            GifImageView iv = new GifImageView(this);
            // The cache key is built from autoId plus a suffix, so it is distinct per item.
            GifLoadUtil.download(iv, this.gdb.topShowSrc, this.gdb.autoId+"_top");
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            header.addView(iv);
        }else {
            // vv is assigned only on this path, which is what lets onPause and onResume save and
            // restore the video.
            vv = new VideoView(this);
            Uri uri = Uri.parse(this.gdb.topShowSrc);
            vv.setVideoPath(uri.toString());
            vv.start();
            vv.requestFocus();
            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting on completion makes the header video loop.
                    mp.start();
                    Log.e("onCompletion","onCompletion");
                }
            });
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 调整音量
                    mp.setVolume(0f, 0f);
                    Log.e("onPrepared","onPrepared");
                }
            });
            header.addView(vv);
        }

        // info
        LinearLayout infoLL = listFooter.findViewById(R.id.info_container);
        infoLL.removeAllViews();
        for(GoodsDetailBean.CollectionBottom ci : this.gdb.collectionBottomList){
            View item = View.inflate(this, R.layout.goods_detail_footer_item, null);
            ((TextView)item.findViewById(R.id.key)).setText(ci.name);
            ((TextView)item.findViewById(R.id.value)).setText(ci.value);
            infoLL.addView(item);
        }
        // Both flags are true only when the server value is the string "1".
        inflateCanBuy("1".equals(this.gdb.shareStatus), "1".equals(this.gdb.canBuy));
    }
    /**
     * show false hides the share area, and nothing here sets it visible again, so a later call
     * with true does not bring it back. isBuy only switches the label and button text.
     */
    private void inflateCanBuy(boolean show, boolean isBuy)
    {
        if(!show) {
            findViewById(R.id.share_area).setVisibility(View.GONE);
        }
        TextView label = findViewById(R.id.share_label);
        TextView shareBut = findViewById(R.id.share_but);
        if(isBuy) {
            label.setText("您已获得抢购白名单");
            shareBut.setText("查看");
        }else {
            label.setText("领取抢购白名单资格");
            shareBut.setText("去领取");
        }
    }

    /**
     * Dispatches on view id; the close button and the overlay floor both just hide the overlay.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.avatars_area:
                zjlqContainerV.setVisibility(View.VISIBLE);
                // The overlay is shown at once and its list is filled when the buyer-list response
                // arrives.
                getAvatars();
                break;
            case R.id.buy_now:
                // Buying needs a login first and then real-name auth; each missing step opens its
                // own screen instead of buying.
                if(UserUtil.isLogin()){
                    if(UserUtil.isRealnameAuth()){
                        buyNow();
                    }else {
                        ToastUtil.shortShow("实名认证后方可购买");
                        jumptoAuth();
                    }
                }else {
                    jumptoLogin();
                }
                break;
            case R.id.share_but:
                gotoShare();
                break;
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.to_close:
                zjlqContainerV.setVisibility(View.GONE);
                break;
            case R.id.zjlq_floor:
                zjlqContainerV.setVisibility(View.GONE);
                break;
            default: break;
        }
    }

    /**
     * 去分享
     */
    private void gotoShare() {
        // Uses the same login and real-name gate as buying, with its own toast text.
        if(UserUtil.isLogin()){
            if(UserUtil.isRealnameAuth()){
                // The loading dialog is dismissed on failure and in the finally block, so it
                // closes on every outcome of the request.
                final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
                HttpEncryptRequestParams params = new HttpEncryptRequestParams();
                params.put("collectionId",goodsId);
                HttpRequest.post(Constant.GOODS_SHARE_DETAIL, params, new HttpCallBack() {
                    @Override
                    public void onFailure() {
                        // 加载失败
                        ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                        lpd.dismiss();
                    }
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            if (result.getInt("code") == 200) {
                                //成功
                                JSONObject json = result.getJSONObject("data");
                                // The share response's canBuy refreshes the label text; passing
                                // true cannot re-show a share area hidden earlier.
                                inflateCanBuy(true, ("1".equals(json.getString("canBuy"))));
                                Intent intent = new Intent();
                                intent.setClass(GoodsDetailActivity.this, WebviewActivity.class);
                                intent.putExtra(WebviewActivity.EXTRA_URL, json.getString("shareUrl"));
                                // These flags bring an existing web screen to the front instead of
                                // stacking a new one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intentTo(intent);
                            } else {
                                ToastUtil.shortShow(result.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            lpd.dismiss();
                        }
                    }
                });
            }else {
                ToastUtil.shortShow("实名认证后方可参与");
                jumptoAuth();
            }
        }else {
            jumptoLogin();
        }
    }

    /**
     * 购买
     */
    private void buyNow() {
        // The dialog is shown before the throttle check, so the throttled path dismisses it before
        // returning.
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", false);
        // When isReqFreq returns true for the buy URL with 3000, an alert is shown and no request
        // is sent.
        if(HttpRequest.isReqFreq(Constant.BUY_NOW, 3000)){
            AlertMsgDialog.showDialog(this, "您操作的过快", "确定", false, null);
            lpd.dismiss();
            return;
        }

        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("cgId", goodsId);
        // The quantity is always 1 and is sent under the key bugNum.
        params.put("bugNum", 1);
        HttpRequest.post(Constant.BUY_NOW, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                // 加载失败
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getInt("code") == 200) {
                        // The response data is the order id, which is passed to the pay screen
                        // with the name, image and price from gdb.
                        String orderId = result.getString("data");
                        Log.e("result", orderId);
                        Intent intent = new Intent(GoodsDetailActivity.this, GoodsPayActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(GoodsPayActivity.EXTRA_ORDERID, orderId);
                        intent.putExtra(GoodsPayActivity.EXTRA_GNAME, gdb.collectionName);
                        intent.putExtra(GoodsPayActivity.EXTRA_GIMG, gdb.indexImage);
                        intent.putExtra(GoodsPayActivity.EXTRA_GPRICE, gdb.sellPrice);
                        intentTo(intent);
                    } else {
                        ToastUtil.shortShow(result.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }
        });
    }

    /**
     * Fetches the buyer list with a GET, replaces blb on a 200 code and rebinds the overlay list;
     * every path dismisses the dialog.
     */
    private void getAvatars() {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("collectionId",goodsId);
        HttpRequest.get(Constant.GET_COLLECTION_BUYER_LIST, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                // 加载失败
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (result.getInt("code") == 200) {
                        //成功
                        Gson gson = new Gson();
                        String data = result.getString("data");
                        blb = gson.fromJson(data, BuyerListBean.class);
                        inflateAvatars();
                    } else {
                        ToastUtil.shortShow(result.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }
        });
    }
    /**
     * A new adapter is set each time so the list reflects the blb object just parsed.
     */
    private void inflateAvatars() {
        ListView lv = zjlqContainerV.findViewById(R.id.zjlq_list);
        lv.setAdapter(new AvatarAdapter());
    }
    /**
     * Login opens through intentFromBottom, while real-name auth below uses intentTo.
     */
    private void jumptoLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentFromBottom(intent);
    }
    private void jumptoAuth() {
        Intent intent = new Intent();
        intent.setClass(this, RealNameAuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intentTo(intent);
    }


    /**
     * Binds one detail image per position from gdb.detailImage, reusing the recycled row when the
     * ListView supplies one.
     */
    class LVAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gdb.detailImage.size();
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
        public View getView(int position, View rootView, ViewGroup parent) {
            if(null == rootView) {
                rootView = View.inflate(GoodsDetailActivity.this, R.layout.goods_detail_images, null);
            }
            ImageView iv = rootView.findViewById(R.id.img);
            ImageLoadUtil.loadImage(gdb.detailImage.get(position), iv, R.drawable.loading);
            return rootView;
        }
    }

    /**
     * Row count follows blb.collectionBuyerList; each row shows the buyer's avatar, phone and buy
     * time.
     */
    class AvatarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blb.collectionBuyerList.size();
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
        public View getView(int position, View rootView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is passed, and every field is reset
            // below, so reused rows show no stale data.
            if(null == rootView) {
                rootView = View.inflate(GoodsDetailActivity.this, R.layout.goods_detail_avatars_item, null);
            }
            BuyerListBean.CollectionBuyer ci = blb.collectionBuyerList.get(position);
            ImageView iv = rootView.findViewById(R.id.img);
            ImageLoadUtil.loadImage(ci.avatar, iv, R.drawable.loading);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Corner radius here is dp_12, set again on each bind.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int curveRadius = getResources().getDimensionPixelSize(R.dimen.dp_12 );
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), curveRadius);
                }
            });
            iv.setClipToOutline(true);

            ((TextView)rootView.findViewById(R.id.phone)).setText(ci.userPhone);
            ((TextView)rootView.findViewById(R.id.time)).setText(ci.buyTime);

            return rootView;
        }
    }

    /**
     * Each tick either enables the buy button, once countDown is zero or below, or shows the
     * remaining time and schedules itself one second later.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            if(countDown <= 0) {
                buyNowTV.setText("立即购买");
                buyNowTV.setBackground(getResources().getDrawable(R.drawable.blue_gradient_corner_but));
                buyNowTV.setClickable(true);
                buyNowTV.setOnClickListener(GoodsDetailActivity.this);
            }else {
                // With countDown 3725: hours 3725/3600 = 1, minutes (3725%3600)/60 = 125/60 = 2,
                // seconds 125%60 = 5, shown as 01:02:05.
                String h = String.format("%02d", countDown / 3600);
                String m = String.format("%02d",(countDown%3600) / 60);
                // (countDown%3600)%60 equals countDown%60, because 3600 is a multiple of 60.
                String s = String.format("%02d",(countDown%3600) % 60);
                buyNowTV.setText("距抢购开始 " + h + ":" + m + ":" + s);
                buyNowTV.setBackground(getResources().getDrawable(R.drawable.grey_corner_but));

                mHandler.postDelayed(this, 1000);
            }
            // The decrement follows the display, so the first tick shows subSecond unchanged, and
            // the enabling tick leaves countDown at -1 without posting again.
            countDown--;
        }
    };
}
