/*
 * Loads the URL from its start intent into a WebView with JavaScript and DOM storage on and
 * caching off. It appends " KRSC" to the user agent and exposes a script object under that same
 * name. MyWebClient decides where each clicked link goes and keeps a single loading dialog up
 * while pages load. MyWebChromeClient turns script alerts into native dialogs and page titles into
 * the header. Back walks the WebView history first, then leaves.
 */
package top.caldaza.hxtp.ui.widget;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.main.MainActivity;

public class WebviewActivity extends BaseActivity implements View.OnClickListener {
    public static String EXTRA_URL = "url";
    public static String EXTRA_FROM = "from";
    public static String EXTRA_WITH_UAID = "uaid";
    private TextView title;
	private String url = "";
    String goodsFrom ="";
    private WebView webView;
    /**
     * Created on the first page start and reused afterwards, so each activity has at most one
     * loading dialog.
     */
    private LoadingProgressDialog loadingDialog;
    private boolean withUAID = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		goodsFrom = getIntent().getStringExtra(EXTRA_FROM);
        url = getIntent().getStringExtra(EXTRA_URL);
        withUAID = getIntent().getBooleanExtra(EXTRA_WITH_UAID,true);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loadingDialog!=null)loadingDialog.dismiss();
        // Detaching the client first keeps the about:blank load below from reaching onPageStarted,
        // which would show a loading dialog for a destroyed activity.
        webView.setWebViewClient(null);
        webView.loadUrl("about:blank");
        webView.destroy();
    }

    private void initView() {
	    findViewById(R.id.to_back).setOnClickListener(this);
	    title = findViewById(R.id.title);
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString()+ " KRSC");
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不加载缓存内容
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new MyWebClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        if (withUAID && !TextUtils.isEmpty(url)) {
            url.startsWith("http");
        }
        webView.loadUrl(url);

        webView.addJavascriptInterface(new WebviewJsInterface(this), "KRSC");

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.to_back){
            doBack();
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    private void doBack(){

        if(webView.canGoBack()){
            webView.goBack();
        }else {
            // When the source tag is "push", back brings MainActivity forward, reusing a running
            // instance rather than stacking a new one.
            if("push".equals(getIntent().getStringExtra(EXTRA_FROM))){//如果是推送则返回首页
                Intent shopcartIntent = new Intent(this, MainActivity.class);
                shopcartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                closeTo(shopcartIntent);
            }else {
                closeActivity();
            }
        }
    }
    public void callPhone(final String phoneNum){

        // The number goes in the title and the message is empty, so the message line is hidden.
        // ACTION_DIAL only opens the dialer with the number filled in.
        ConfirmMsgDialog.showDialog(this, "确认拨打：" + phoneNum,"", "取消", "确认", new ConfirmMsgDialog.CallBack() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + phoneNum);
                intent.setData(data);
                startActivity(intent);
            }

            @Override
            public void onCancel() {

            }
        });

    }
    class MyWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String _url) {

            // In this method url is the field holding the starting page, while _url is the clicked
            // link. Returning true keeps the WebView from loading the link itself.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
            Log.e("url",_url);
            if (_url != null && _url.startsWith("http")) {
                // Only the opened page's own site stays here with the KRSC interface; others go to the browser.
                if (TextUtils.equals(Uri.parse(_url).getHost(), Uri.parse(url).getHost())) view.loadUrl(_url);
                else if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
                return true;
            } else if (_url.startsWith("tel:")) {
                callPhone(_url.replace("tel:", ""));
                Log.e("call:",_url);
                return true;
            }

            // Other schemes go to whichever app can handle them; with no match, returning false
            // hands the link back to the WebView.
            ComponentName componentName = intent.resolveActivity(getPackageManager());
            if (componentName != null){ //必须判断那么要跳转的页面的能启动，否则会crash
                startActivity(intent);
                return true;
            }else {

                return false;
            }

        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(loadingDialog == null)loadingDialog = LoadingProgressDialog.show(WebviewActivity.this,"正在加载...",true);
            else loadingDialog.show();
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // hide rather than dismiss keeps the instance for the next onPageStarted, and
            // onDestroy dismisses it.
            if(loadingDialog!=null)loadingDialog.hide();
        }

    }
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // Returning true marks the alert as handled here; result.confirm() releases the page's
            // waiting alert() and runs only when confirm is tapped.
            AlertMsgDialog.showDialog(WebviewActivity.this, message, new AlertMsgDialog.CallBack() {
                @Override
                public void onConfirm() {
                    result.confirm();
                }
            });
            return true;
        }
        @Override
        public void onReceivedTitle(WebView view, String _title) {
            super.onReceivedTitle(view, _title);
            if(_title==null)_title = "";
            if(EXTRA_FROM.equals(goodsFrom)){//产品类不使用指定标题
                title.setText("");
            }else{
                title.setText(_title);
            }
        }
    }
}
