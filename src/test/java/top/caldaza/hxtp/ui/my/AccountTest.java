/*
 * Covers the user info, real-name auth and blockchain info screens, and provides static helpers
 * that the other screen tests import. my builds the home screen ready to use, and fromMy taps one
 * of its entries and returns the intent that entry started. open checks that the intent targets
 * the expected class before building that activity, so a wrong navigation fails at once. The tests
 * log in, reach a screen from the my tab and act on it. They then read TextViews, the latest
 * dialog, toasts, stored preferences and the clipboard.
 */
package top.caldaza.hxtp.ui.my;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.UserUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24 (user info and logout), 25 (real-name auth), 26 (blockchain info after a login). */
public class AccountTest extends AppTestBase {

    /** The home screen on its my tab: terms accepted, version prompt skipped, storage granted. */
    public static MainActivity my() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserSPManager.saveVlaueByKey("TOS", true);
        // The skip only hides the prompt when it equals the offered name, which MainActivityTest
        // shows as 1.1.0.
        UserSPManager.saveVlaueByKey("skip_version_name", "1.1.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tab2 is the third page, backed by MyFragment, which holds the account entries.
        main.findViewById(R.id.tab2).performClick();
        return main;
    }

    /** Taps an entry of the my tab as a user does and answers the screen it started. */
    public static Intent fromMy(int id) {
        MainActivity main = my();
        main.findViewById(id).performClick();
        // Takes the started intent without waiting, so the entry must start its screen within the
        // click.
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails with the class name of the wrong screen instead of building it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    public static Intent started(Activity a) {
        // Unlike fromMy this waits, for screens that start the next one only after a later step
        // such as a server reply.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void userInfoShowsStateOpensRowsAndLogoutAsksTwiceWithKey() throws Exception {
        // A logged-in user without real-name auth, as the status text below shows.
        login(NOT_AUTHED);
        UserInfoActivity info = open(UserInfoActivity.class, fromMy(R.id.user_info));
        assertEquals(NOT_AUTHED, text(info, R.id.phone));
        assertEquals("未认证", text(info, R.id.real_name_auth));
        info.findViewById(R.id.auth_area).performClick();
        assertEquals(RealNameAuthActivity.class.getName(), started(info).getComponent().getClassName());
        // Before auth, the blockchain row shows an explanatory dialog instead of opening a screen.
        info.findViewById(R.id.qkl_area).performClick();
        assertEquals("实名认证后才能获取账户地址", dialogText(R.id.msg));
        info.findViewById(R.id.xy_area).performClick();
        assertEquals(url("/static/agreement.html?hideBtn=1"), started(info).getStringExtra(WebviewActivity.EXTRA_URL));

        // With a key stored, logout asks twice. After the first confirm the user is still logged
        // in and a warning about the key appears. The second confirm logs out, sets BC_PK to an
        // empty string and closes the screen.
        UserSPManager.saveVlaueByKey("BC_PK", "key");
        info.findViewById(R.id.to_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(UserUtil.isLogin());
        assertEquals("再次确认已经妥善保存了区块链密钥，并需要退出登录", dialogText(R.id.msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(UserUtil.isLogin());
        assertEquals("", UserSPManager.getVlaueByKey("BC_PK"));
        assertTrue(info.isFinishing());
    }

    @Test
    public void realNameAuthChecksLocallyThenStoresKeyAndTurnsReadOnly() throws Exception {
        login(NOT_AUTHED);
        RealNameAuthActivity auth = open(RealNameAuthActivity.class, fromMy(R.id.to_auth));
        TextView name = auth.findViewById(R.id.real_name), id = auth.findViewById(R.id.idCard_number);
        // Each invalid case must toast and show no new dialog, so nothing reaches the server.
        Object before = ShadowDialog.getLatestDialog();
        // The last ID has 17 characters, one short of 18; adding the trailing X below makes it
        // pass.
        String[][] cases = {{"", "", "请输入真实姓名"}, {"王五", "", "请输入身份证号"},
                {"王五", "61010219920505234", "请输入正确的身份证号"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            id.setText(c[1]);
            auth.findViewById(R.id.to_submit).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertSame(before, ShadowDialog.getLatestDialog());
        }

        id.setText("61010219920505234X");
        auth.findViewById(R.id.to_submit).performClick();
        // Success stores the returned chain address and a 64-character key. It also makes the
        // screen read-only: submit is hidden and the name is no longer focusable.
        waitFor(() -> UserUtil.isRealnameAuth());
        assertEquals("恭喜实名认证成功", dialogText(R.id.title));
        assertEquals(UserUtil.getUserBean().blockChainAddress, UserSPManager.getVlaueByKey("BC_ADDRESS"));
        assertEquals(64, UserSPManager.getVlaueByKey("BC_PK").length());
        assertEquals("您已实名认证", text(auth, R.id.des));
        assertEquals(View.GONE, auth.findViewById(R.id.to_submit).getVisibility());
        assertFalse(name.isFocusable());
        // Confirming the success dialog opens blockchain info and closes this screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(BlockchainInfoActivity.class.getName(), started(auth).getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void blockchainInfoShowsAddressAndCopiesAddressOrKey() throws Exception {
        // Logs in through the login screen with the code the server sent. No BC_PK is stored
        // afterwards, so copying the key fails below.
        LoginActivity login = open(LoginActivity.class, fromMy(R.id.user_info));
        ((TextView) login.findViewById(R.id.phone)).setText(USER);
        login.findViewById(R.id.to_getCode).performClick();
        waitFor(() -> server.lastCode(USER) != null);
        ((TextView) login.findViewById(R.id.sms_code)).setText(server.lastCode(USER));
        login.findViewById(R.id.to_login).performClick();
        waitFor(() -> login.isFinishing());
        // The address expected on screen and on the clipboard for USER.
        String address = "0xfda113d960b6ad37e54a86a41bbba4f031e29d92";
        UserInfoActivity info = open(UserInfoActivity.class, fromMy(R.id.user_info));
        assertEquals("张晓明", text(info, R.id.real_name_auth));
        info.findViewById(R.id.qkl_area).performClick();
        BlockchainInfoActivity bc = open(BlockchainInfoActivity.class, started(info));
        ClipboardManager clip = (ClipboardManager) bc.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, text(bc, R.id.bc_address));
        bc.findViewById(R.id.copy_address).performClick();
        assertEquals(address, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // With no stored key, copying fails with a dialog and the clipboard keeps the address.
        // Once BC_PK is set, the same button copies it and shows a toast.
        bc.findViewById(R.id.copy_my).performClick();
        assertEquals("复制失败，由于您重新登录，APP不再能获取您的密钥。", dialogText(R.id.msg));
        assertEquals(address, clip.getPrimaryClip().getItemAt(0).getText().toString());
        UserSPManager.saveVlaueByKey("BC_PK", "key");
        bc.findViewById(R.id.copy_my).performClick();
        assertEquals("key", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("密钥复制成功", ShadowToast.getTextOfLatestToast());
    }
}
