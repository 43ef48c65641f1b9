/*
 * Loads and shows the detail of one collectible to be composed, identified by the "cgId" intent
 * extra, and lets the user send the compose request for it. onCreate stores the id, starts the
 * detail request and then wires the click handlers. A successful detail response is parsed with
 * Gson into the shared cdb field, and dataInflate builds the header, detail images and footer from
 * it. Tapping the avatars area shows an overlay panel and fetches a user list into culb, which
 * AvatarAdapter renders. Back hides that overlay first, and a top video, if one was created, is
 * restarted in onResume.
 */
package top.caldaza.hxtp.ui.compose;

import android.graphics.Outline;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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
import top.caldaza.hxtp.model.ComposeDetailBean;
import top.caldaza.hxtp.model.ComposeUserListBean;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.LoadingProgressDialog;
import top.caldaza.hxtp.util.GifLoadUtil;

public class ComposeDetailActivity extends BaseActivity implements View.OnClickListener {

    private View listHeader;
    private View listFooter;
    /**
     * Overlay panel that holds the user list; initView hides it, an avatars_area click shows it,
     * and the close button, the floor view and back hide it again.
     */
    private View zjhcContainerV;
    /**
     * Sent as "cgId" by the detail and compose requests, and as "collectionId" by the user-list
     * request.
     */
    String cgId = "";

    /**
     * Starts as an empty bean and is replaced only when a detail response has code 200;
     * dataInflate and LVAdapter read whatever instance is current.
     */
    ComposeDetailBean cdb = new ComposeDetailBean();
    ComposeUserListBean culb = new ComposeUserListBean();
    /**
     * Assigned only when dataInflate takes its video branch, so it stays null for image and GIF
     * headers.
     */
    private VideoView vv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_detail);
        cgId = getIntent().getStringExtra("cgId");

        // The request only starts here; the data is rendered later by dataInflate from the success
        // callback.
        getData();
        initView();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        findViewById(R.id.to_close).setOnClickListener(this);
        findViewById(R.id.zjhc_floor).setOnClickListener(this);
        findViewById(R.id.compose_now).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("藏品合成");
        zjhcContainerV = findViewById(R.id.zjhc_area);
        // Kept hidden until the user asks for the user list.
        zjhcContainerV.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("onResume", "onResume()");
        // The null check covers screens whose header is an image or GIF, or whose detail has not
        // loaded yet.
        if (vv != null) {
            vv.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back:
                closeActivity();
                break;
            case R.id.to_close:
            // The close button and the floor view share the same handling: both just hide the
            // overlay.
            case R.id.zjhc_floor:
                zjhcContainerV.setVisibility(View.GONE);
                break;

            case R.id.avatars_area:
                // Each click shows the overlay and fetches the list again; nothing is cached
                // between opens.
                zjhcContainerV.setVisibility(View.VISIBLE);
                getAvatars();
                break;

            case R.id.compose_now:
                composeNow();
                break;
        }
    }

    private void composeNow() {

        // The dialog is dismissed on every path: in onFailure, and in the finally block on
        // success, whether or not JSON parsing throws.
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", false);
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("cgId", cgId);

        HttpRequest.post(Constant.COMPOSE_GOODS, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only code 200 counts as success; any other code shows the server's "msg"
                    // text, and a missing key is only logged.
                    if (response.getInt("code") == 200) {
                        AlertMsgDialog.showDialog(ComposeDetailActivity.this, "恭喜您合成成功", "确定", false, new AlertMsgDialog.CallBack() {
                            @Override
                            public void onConfirm() {
                                // Confirming the success dialog ends the screen.
                                closeActivity();
                            }
                        });
                    } else {
                        ToastUtil.shortShow(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back first collapses the overlay if it is open, so a second press is needed to close the
        // activity.
        if (zjhcContainerV.getVisibility() == View.VISIBLE) {
            zjhcContainerV.setVisibility(View.GONE);
        } else {
            closeActivity();
        }
    }

    private void getData() {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        params.put("cgId", cgId);

        HttpRequest.post(Constant.COMPOSE_DETAIL, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        Gson gson = new Gson();
                        String strData = response.getString("data");
                        // dataInflate runs only on this path, so after a failure the default empty
                        // bean stays and the page is left unfilled.
                        cdb = gson.fromJson(strData, ComposeDetailBean.class);

                        dataInflate();
                    } else {
                        ToastUtil.shortShow(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }
        });
    }

    private void dataInflate() {
        LinearLayout listContainer = findViewById(R.id.lv_imgs);
        // Clearing first keeps a repeated inflate from stacking a second header, image list and
        // footer.
        listContainer.removeAllViews();
        findViewById(R.id.compose_area).setOnClickListener(this);

        // The order is header, then one row per detail image URL, then footer; the header is kept
        // in listHeader because the later lookups search inside it.
        listContainer.addView(listHeader = View.inflate(this, R.layout.compose_detail_header, null));
        for (String imgUrl : cdb.detailImage) {
            View imgContainerV = View.inflate(this, R.layout.goods_detail_images, null);
            ImageView imgV = imgContainerV.findViewById(R.id.img);
            ImageLoadUtil.loadImage(imgUrl, imgV, R.drawable.loading);
            listContainer.addView(imgContainerV);
        }
        listContainer.addView(listFooter = View.inflate(this, R.layout.compose_detail_footer, null));

        ((TextView) listHeader.findViewById(R.id.goods_name)).setText(cdb.collectionName);
        ((TextView) listHeader.findViewById(R.id.fxf_name)).setText(cdb.ciName);

        //avatars
        LinearLayout avatarsLayout = listHeader.findViewById(R.id.avatars);
        avatarsLayout.removeAllViews();
        for (String iconUrl : cdb.iconList) {
            int iconWidth = getResources().getDimensionPixelSize(R.dimen.dp_26);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconWidth, iconWidth);
            // The margin is dp_20 minus dp_26, so each icon starts one dp_20 step after the
            // previous one and overlaps it; e.g. with values 20 and 26 the margin is -6, and three
            // icons overlap by 6 each.
            llp.leftMargin = getResources().getDimensionPixelSize(R.dimen.dp_20) - getResources().getDimensionPixelSize(R.dimen.dp_26);
            ImageView iconV = new ImageView(this);
            ImageLoadUtil.loadImage(iconUrl, iconV, R.drawable.loading);
            iconV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The outline is computed from the view's size at layout time; with radius dp_13 on a
            // dp_26 square, e.g. 13 on 26, the icon becomes a circle.
            iconV.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            getResources().getDimensionPixelSize(R.dimen.dp_13));
                }
            });
            // Without clipping, the outline would only shape the shadow and the image would stay
            // square.
            iconV.setClipToOutline(true);
            avatarsLayout.addView(iconV, llp);
        }

        LinearLayout imgLayout = listHeader.findViewById(R.id.goods_img);
        imgLayout.removeAllViews();
        // topShowType "1" shows indexImage as a static image, "2" shows a GIF from topShowSrc
        // cached under cgId plus "_compose", and any other value, null included, builds a
        // VideoView; calling equals on the literal avoids a null dereference.
        if ("1".equals(cdb.topShowType)) {
            ImageView imgV = new ImageView(this);
            ImageLoadUtil.loadImage(cdb.indexImage, imgV, R.drawable.loading);
            imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgLayout.addView(imgV);
        } else if ("2".equals(cdb.topShowType)) {
            GifImageView gifV = new GifImageView(this);
            GifLoadUtil.download(gifV, cdb.topShowSrc, cdb.cgId + "_compose");
            gifV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgLayout.addView(gifV);
        } else {
            vv = new VideoView(this);
            //把路径转换成Uri对象
            Uri uri = Uri.parse(cdb.topShowSrc);
            //设置视频播放器路径
            vv.setVideoPath(uri.toString());
            // start can be called before the video is prepared; VideoView begins playback once
            // preparation finishes.
            vv.start();
            vv.requestFocus();
            // Restarting the player on completion makes the header video loop.
            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //循环播放
                    mp.start();
                }
            });
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) { //把声音设置为静音
                    // Volume is set to zero per player once it is prepared, so the looping header
                    // plays muted.
                    mp.setVolume(0f, 0f);
                }
            });
            imgLayout.addView(vv);
        }

        LinearLayout subCollLayout = listHeader.findViewById(R.id.sub_coll_area);
        subCollLayout.removeAllViews();
        for (ComposeDetailBean.NeedGoods ng : cdb.needGoods) {
            View subCollV = View.inflate(this, R.layout.compose_detail_sub_coll, null);
            // Each required item's thumbnail is loaded with corners rounded by dp_5.
            ImageLoadUtil.loadCornerImage(ng.indexImage, subCollV.findViewById(R.id.iv), R.drawable.loading, getResources().getDimensionPixelSize(R.dimen.dp_5));
            ((TextView) subCollV.findViewById(R.id.coll_name)).setText(ng.collectionName);
            ((TextView) subCollV.findViewById(R.id.need_count)).setText("需要：" + ng.needNum + "个");
            ((TextView) subCollV.findViewById(R.id.my_count)).setText("我的库存：" + ng.myNum + "个");
            // A shortfall is shown in pink, e.g. need 3 with 1 in stock; equal or larger stock
            // keeps the layout's default colour.
            if (ng.myNum < ng.needNum) {
                ((TextView) subCollV.findViewById(R.id.my_count)).setTextColor(getResources().getColor(R.color.colorPink));
            }
            subCollLayout.addView(subCollV);
        }
    }

    private void getAvatars() {
        final LoadingProgressDialog lpd = LoadingProgressDialog.show(this, "", true);
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        // The same id goes out under the "collectionId" key, and this request uses GET while the
        // other two use POST.
        params.put("collectionId", cgId);

        HttpRequest.get(Constant.ZJHC_USER_LIST, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
                lpd.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getInt("code") == 200) {
                        Gson gson = new Gson();
                        String strData = response.getString("data");
                        culb = gson.fromJson(strData, ComposeUserListBean.class);

                        // Runs only on code 200, so on failure the list keeps its previous
                        // adapter, if it has one.
                        inflateAvatars();
                    } else {
                        ToastUtil.shortShow(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    lpd.dismiss();
                }
            }
        });
    }

    private void inflateAvatars() {
        ((ListView)zjhcContainerV.findViewById(R.id.zjlq_list)).setAdapter(new AvatarAdapter());
    }

    /**
     * Binds each entry of culb.collectionComposeBeanList to a row with a rounded avatar, phone and
     * compose time; getItem and getItemId return placeholders, so callers must index culb
     * directly.
     */
    class AvatarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return culb.collectionComposeBeanList.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they are, and every field is overwritten below, so old
            // data does not leak between positions.
            if (view == null) {
                view = View.inflate(ComposeDetailActivity.this, R.layout.goods_detail_avatars_item, null);
            }

            ComposeUserListBean.CollectionComposeBean ccb = culb.collectionComposeBeanList.get(i);
            ImageView imgV = view.findViewById(R.id.img);
            ImageLoadUtil.loadImage(ccb.avatar, imgV, R.drawable.loading);
            imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A new provider is attached on each bind, clipping the avatar to rounded corners of
            // radius dp_12.
            imgV.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            getResources().getDimensionPixelSize(R.dimen.dp_12));
                }
            });
            imgV.setClipToOutline(true);
            ((TextView) view.findViewById(R.id.phone)).setText(ccb.userPhone);
            ((TextView) view.findViewById(R.id.time)).setText(ccb.composeTime);

            return view;
        }

    }

    /**
     * Exposes cdb.detailImage as list rows using the same image layout that dataInflate adds
     * directly; its count follows whichever cdb instance is current.
     */
    class LVAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cdb.detailImage.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(ComposeDetailActivity.this, R.layout.goods_detail_images, null);
            }

            ImageView imgV = view.findViewById(R.id.img);
            String imgUrl = cdb.detailImage.get(i);
            // Logs each bound position and its URL at error level, using the index as the tag.
            Log.e("" + i, imgUrl);
            ImageLoadUtil.loadImage(imgUrl, imgV, R.drawable.loading);

            return view;
        }
    }
}
