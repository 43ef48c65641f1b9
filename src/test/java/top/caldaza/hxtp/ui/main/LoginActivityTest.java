/*
 * Drives the login screen against the test server and checks its views, toasts, dialogs, the saved
 * user and the analytics log lines. Each test opens the screen from the my tab, types into its
 * fields, taps its buttons, then waits on the server or advances the main looper. openLogin sets
 * the login field that type, requestCode, tapRow and sign all read, so it must run before them.
 * tapRow takes the agreement page's start-for-result from the shadow. sign opens that page, calls
 * its JavaScript sign method and feeds the page's result back into the same login activity.
 */
package top.caldaza.hxtp.ui.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.ui.widget.WebviewJsInterface;
import top.caldaza.hxtp.util.UserUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.caldaza.hxtp.ui.my.AccountTest.dialogText;
import static top.caldaza.hxtp.ui.my.AccountTest.fromMy;
import static top.caldaza.hxtp.ui.my.AccountTest.open;

/** Jobs 18 (SMS code), 19 (sign the agreement), 20 (login / register) and their local checks. */
public class LoginActivityTest extends AppTestBase {

    /**
     * A number the tests treat as not yet registered: after a code request for it the agreement
     * row shows, and signing then logging in registers it.
     */
    private static final String NEW = "13600000004";

    /**
     * Set by openLogin at the start of each test and read by every helper below.
     */
    private LoginActivity login;

    private void openLogin() {
        // fromMy taps the user-info entry while logged out, which starts LoginActivity; open
        // checks that class before building it.
        login = open(LoginActivity.class, fromMy(R.id.user_info));
        // Consumes that record so the wait in tapRow only ends once the agreement page has been
        // started.
        shadowOf(login).getNextStartedActivityForResult(); // this screen's own start
    }

    /**
     * Sets the text directly on the view, with no key events; text watchers on the view still
     * fire.
     */
    private void type(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    private void requestCode(String phone) {
        type(R.id.phone, phone);
        login.findViewById(R.id.to_getCode).performClick();
        // Returns once the server holds a code for this number and the button has become
        // unclickable, which marks the start of the countdown. A request stopped by a local check
        // never meets this condition.
        waitFor(() -> server.lastCode(phone) != null && !login.findViewById(R.id.to_getCode).isClickable());
    }

    /** Taps the agreement row and answers the page it opened for a result. */
    private Intent tapRow() {
        login.findViewById(R.id.to_agreement).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // A non-negative request code shows the page was started for a result rather than with a
        // plain start.
        assertTrue(started.requestCode >= 0);
        Intent page = started.intent;
        // The URL has no hideBtn parameter, unlike the read-only agreement links opened from the
        // terms dialog and the user info screen.
        assertEquals(url("/static/agreement.html"), page.getStringExtra(WebviewActivity.EXTRA_URL));
        return page;
    }

    /** Signs on the page through its KRSC interface and hands the page's result back. */
    private void sign(Intent page) {
        // The page is built from the captured intent. Its JavaScript bridge is reached through the
        // WebView shadow, so no page script runs.
        WebviewActivity web = open(WebviewActivity.class, page);
        WebView view = web.findViewById(R.id.webView);
        ((WebviewJsInterface) shadowOf(view).getJavascriptInterface("KRSC")).signResult("c2lnbmVk");
        // Signing must finish the page. Its result code and data are then delivered to the login
        // activity as the system would return them.
        assertTrue(web.isFinishing());
        shadowOf(login).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    @Test
    public void codeRequestCountsDownAndShowsAgreementForNewNumber() {
        openLogin();
        TextView button = login.findViewById(R.id.to_getCode);
        requestCode(USER);
        // Right after the request the button shows the full 60 seconds and one idle second later
        // it reads 59s. After 60 more seconds the countdown is over: the label is back and the
        // button can be clicked again.
        assertEquals("60s", button.getText().toString());
        // USER is already registered, so no agreement row appears for it.
        assertEquals(View.GONE, login.findViewById(R.id.to_agreement).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isClickable());

        // The button works again once the countdown ends. For the unregistered number the
        // agreement row becomes visible.
        requestCode(NEW);
        assertEquals("60s", button.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.to_agreement).getVisibility());
    }

    @Test
    public void signatureTicksRadioSecondTapClearsItAndSignedNumberRegisters() {
        openLogin();
        requestCode(NEW);
        sign(tapRow());
        // The first child of the agreement row is its radio image; the resource it was created
        // from shows whether the row counts as signed.
        ImageView radio = (ImageView) ((ViewGroup) login.findViewById(R.id.to_agreement)).getChildAt(0);
        assertEquals(R.drawable.radio_checked, shadowOf(radio.getDrawable()).getCreatedFromResId());

        // A second tap on the row clears the tick before any page result comes back. Login is then
        // refused locally with a toast, so nothing needs to be awaited.
        Intent again = tapRow();
        assertEquals(R.drawable.radio, shadowOf(radio.getDrawable()).getCreatedFromResId());
        type(R.id.sms_code, server.lastCode(NEW));
        login.findViewById(R.id.to_login).performClick();
        assertEquals("请阅读协议并签名", ShadowToast.getTextOfLatestToast());

        // Returning the signature from the second page ticks the row again, and this login
        // registers the new number.
        sign(again);
        login.findViewById(R.id.to_login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(NEW, UserUtil.getUserBean().phone);
        // Registration writes a line "userReg" plus the phone under the analytics log tag.
        assertTrue(ShadowLog.getLogsForTag("AliAnalytics").stream().anyMatch(l -> l.msg.equals("userReg " + NEW)));
    }

    @Test
    public void loginSavesUserLogsEventAndCloses() {
        openLogin();
        requestCode(USER);
        type(R.id.sms_code, server.lastCode(USER));
        login.findViewById(R.id.to_login).performClick();
        waitFor(() -> login.isFinishing());
        assertTrue(UserUtil.isLogin());
        assertEquals(USER, UserUtil.getUserBean().phone);
        // The login event line holds the phone and UserUtil.getDid(), separated by spaces.
        assertTrue(ShadowLog.getLogsForTag("AliAnalytics").stream()
                .anyMatch(l -> l.msg.equals("userLogin " + USER + " " + UserUtil.getDid())));
    }

    @Test
    public void localChecksComeFirstAndServerRefusesWrongCode() {
        openLogin();
        // Kept so that each local check can assert no new dialog came up, meaning no request was
        // sent.
        Object before = ShadowDialog.getLatestDialog();
        // Each case holds a phone value and the toast expected from both buttons. In order: empty,
        // ten digits, eleven digits starting with 2, then a valid number with no code.
        String[][] cases = {{"", "请输入手机号码"}, {"1380000000", "请输入正确的手机号码"},
                {"23800000001", "请输入正确的手机号码"}, {USER, "请输入验证码"}};
        for (String[] c : cases) {
            type(R.id.phone, c[0]);
            login.findViewById(R.id.to_login).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // With a valid number the code button would send a real request, so the loop stops
            // before tapping it.
            if (c[0].equals(USER)) break;
            login.findViewById(R.id.to_getCode).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertSame(before, ShadowDialog.getLatestDialog());
        }

        requestCode(USER);
        // Picks a six-digit code that cannot be the one sent: 000000, or 111111 if the server
        // happened to send 000000.
        type(R.id.sms_code, "000000".equals(server.lastCode(USER)) ? "111111" : "000000");
        login.findViewById(R.id.to_login).performClick();
        // The wrong code reaches the server, and its refusal shows in a dialog. The user stays
        // logged out and the screen stays open.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("验证码错误或已过期", dialogText(R.id.msg));
        assertFalse(UserUtil.isLogin());
        assertFalse(login.isFinishing());
    }
}
