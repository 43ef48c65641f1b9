/*
 * A Robolectric test of WebviewActivity, driven through its WebView's shadow. It checks the load
 * settings, and how the chrome client turns page titles and JS alerts into the activity's own
 * views and dialogs. It also covers how the view client treats tel: links, same-server links and
 * other sites' links, and how back and the back button move through history.
 */
package top.caldaza.hxtp.ui.widget;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebviewActivityTest extends AppTestBase {

    @Test
    public void loadsUrlTakesPageTitleWalksHistoryDialsAndAlerts() {
        String page = url("/static/page.html?p=fans");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra(WebviewActivity.EXTRA_URL, page);
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        // The URL from EXTRA_URL is loaded as given on setup, with JavaScript on and mixed content
        // never allowed.
        assertEquals(page, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        WebChromeClient chrome = shadow.getWebChromeClient();
        // The page title replaces the text of the screen's title view.
        chrome.onReceivedTitle(webView, "粉丝福利");
        assertEquals("粉丝福利", ((TextView) web.findViewById(R.id.title)).getText().toString());

        boolean[] confirmed = {false};
        // The JsResult listener copies the result into the array, so confirming the alert is
        // visible to the test.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true means the app shows the alert in its own dialog, with the message and no
        // title; confirming the dialog confirms the JsResult.
        assertTrue(chrome.onJsAlert(webView, page, "已复制", result));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("已复制", ((TextView) alert.findViewById(R.id.msg)).getText().toString());
        assertEquals(View.GONE, alert.findViewById(R.id.title).getVisibility());
        alert.findViewById(R.id.confirm).performClick();
        assertTrue(confirmed[0]);
        assertFalse(alert.isShowing());

        WebViewClient client = shadow.getWebViewClient();
        // A tel: link is caught first. It shows "确认拨打：" followed by the number, and only on
        // confirm starts ACTION_DIAL, which opens the dialer rather than placing the call.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4000000000"));
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("确认拨打：4000000000", ((TextView) call.findViewById(R.id.title)).getText().toString());
        call.findViewById(R.id.confirm).performClick();
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());

        String next = url("/static/page.html?p=shop");
        // A page on the same server is loaded by the WebView itself, while the method still
        // returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, next));
        assertEquals(next, shadow.getLastLoadedUrl());
        // Another site's page is not opened here, where the KRSC interface is.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/news.html"));
        assertEquals(next, shadow.getLastLoadedUrl());
        // Two history entries make back possible. The back press therefore goes back one page and
        // leaves the activity open.
        shadow.pushEntryToHistory(page);
        shadow.pushEntryToHistory(next);
        web.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        // The toolbar back button finishes the activity whatever history is left.
        web.findViewById(R.id.to_back).performClick();
        assertTrue(web.isFinishing());
    }
}
