/*
 * Screen titled "藏品合成" that lists composition entries from Constant.GET_COMPOSE_LIST. onCreate
 * wires the back button and the ListView, then requests the list with empty params and no loading
 * dialog. On code 200, "data" is parsed with Gson into ccbList, and dataInflate sets a new
 * LVAdapter if the list is not empty. In each row, the image and the to_detail text carry that
 * row's bean in their tag and route clicks to onClick, which opens ComposeDetailActivity with the
 * bean's cgId.
 */
package top.caldaza.hxtp.ui.compose;

import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import top.caldaza.hxtp.model.CollComposeBean;
import top.caldaza.hxtp.ui.BaseActivity;

public class CollComposeListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in initView, which onCreate calls before getData, so it exists when dataInflate attaches
     * the adapter.
     */
    private ListView listView;
    /**
     * Starts empty and is replaced by Gson's result, which is null when "data" is JSON null;
     * dataInflate checks for that.
     */
    private List<CollComposeBean> ccbList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coll_compose);
        initView();
        getData();
    }

    private void initView() {
        findViewById(R.id.to_back).setOnClickListener(this);
        TextView titleView = findViewById(R.id.title);
        titleView.setText("藏品合成");
        listView = findViewById(R.id.listview);

    }

    private void getData() {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        HttpRequest.get(Constant.GET_COMPOSE_LIST, params, new HttpCallBack() {
            @Override
            public void onFailure() {
                // Failure only shows a toast; the list keeps its earlier state.
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    // A missing or non-numeric "code", or a missing "data" or "msg", throws
                    // JSONException, which is only printed.
                    if(object.getInt("code") == 200) {
                        Gson gson = new Gson();
                        String dataStr = object.getString("data");
                        ccbList = gson.fromJson(dataStr, new TypeToken<List<CollComposeBean>>() {}.getType());
                        dataInflate();
                    } else {
                        ToastUtil.shortShow(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void dataInflate() {
        if(ccbList == null || ccbList.size() == 0) {

        } else {
            // A new adapter is set each time data arrives; it reads ccbList live through the outer
            // field.
            listView.setAdapter(new LVAdapter());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.to_back :
                closeActivity();
                break;
            // Both views get the row's CollComposeBean as their tag in getView, which makes the
            // cast valid; the image and the text open the same detail.
            case R.id.to_detail : case R.id.iv :
                jumpToComposeDetail((CollComposeBean) v.getTag());
                break;
        }

    }

    private void jumpToComposeDetail(CollComposeBean ccb) {
        Intent i = new Intent();
        i.setClass(this, ComposeDetailActivity.class);
        // Only cgId is passed; ComposeDetailActivity uses it to identify the entry.
        i.putExtra("cgId", ccb.cgId);
        // With CLEAR_TOP, if ComposeDetailActivity is already in the task, the activities above it
        // are closed before it is shown.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentTo(i);

    }

    class LVAdapter extends BaseAdapter {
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
            // No holder is used, so each bind calls findViewById again and resets every image,
            // tag, listener and text, since a recycled row still holds the previous entry's data.
            CollComposeBean ccb = ccbList.get(position);
            if(convertView == null) {
                convertView = View.inflate(CollComposeListActivity.this, R.layout.coll_compose_item, null);
            }
            ImageView ivImage = convertView.findViewById(R.id.iv);
            ImageLoadUtil.loadImage(ccb.indexImage, ivImage);
            // The outline reads the view's width and height when it is computed, so the dp_30
            // corner radius follows the laid-out size; setClipToOutline makes the clipping take
            // effect.
            ivImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimensionPixelSize(R.dimen.dp_30));
                }
            });
            ivImage.setClipToOutline(true);
            ivImage.setTag(ccb);
            ivImage.setOnClickListener(CollComposeListActivity.this);
            TextView toDetailTV = convertView.findViewById(R.id.to_detail);
            toDetailTV.setTag(ccb);
            toDetailTV.setOnClickListener(CollComposeListActivity.this);
            TextView collNameTV = convertView.findViewById(R.id.collection_name);
            collNameTV.setText(ccb.collectionName);
            ImageView fxfImage = convertView.findViewById(R.id.fxf_iv);
            // The issuer cover goes through loadCirImage with the dp_10 dimension converted to
            // pixels.
            ImageLoadUtil.loadCirImage(ccb.ciCover, fxfImage, getResources().getDimensionPixelSize(R.dimen.dp_10));
            TextView fxfNameTV = convertView.findViewById(R.id.fxf_name);
            fxfNameTV.setText(ccb.ciName);
            return convertView;
        }
    }

}
