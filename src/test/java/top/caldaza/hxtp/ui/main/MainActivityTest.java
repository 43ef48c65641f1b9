/*
 * Starts MainActivity in Robolectric under different stored flags and server replies. It checks
 * the first-run terms dialog, the version prompt and its upgrade path, the bottom tabs and the
 * double-back exit. New dialogs are found by comparing the size of ShadowDialog's shown list
 * before and after an action. serverVersion uses reflection to change the test server's seeded
 * version map, so later starts in the same test get a different reply. versionChecked polls
 * MainActivity's private uvb field until it is non-null.
 */
package top.caldaza.hxtp.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.kr.util.SDUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.AppRunData;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.SampleActivity;
import top.caldaza.hxtp.ui.compose.ComposeFragment;
import top.caldaza.hxtp.ui.home.HomeFragment;
import top.caldaza.hxtp.ui.my.MyFragment;
import top.caldaza.hxtp.ui.widget.WebviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private static MainActivity start() {
        // setup runs create, start, post-create, resume and visible, so any dialog shown on start
        // is already up when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the next dialog to be shown and returns it. */
    private static Dialog nextDialog(int shownBefore) {
        // shownBefore is the list size taken earlier. Once the count rises above it, a new dialog
        // has come up and getLatestDialog returns it.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shownBefore);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Reflection reaches the server's private seed object and then its version map. The put
     * changes what later version requests in the same test receive.
     */
    private static void serverVersion(String key, String value) throws Exception {
        Field seed = server.getClass().getDeclaredField("seed");
        seed.setAccessible(true);
        Object s = seed.get(server);
        Field version = s.getClass().getDeclaredField("version");
        version.setAccessible(true);
        ((Map<String, String>) version.get(s)).put(key, value);
    }

    /** Waits until the version answer has reached the activity. */
    private static void versionChecked(MainActivity main) throws Exception {
        Field uvb = MainActivity.class.getDeclaredField("uvb");
        uvb.setAccessible(true);
        waitFor(() -> {
            try {
                // A non-null uvb is the signal. An access failure becomes a test failure because
                // the lambda cannot throw checked exceptions.
                return uvb.get(main) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void termsOnFirstRunConfirmCancelAndPolicyLink() throws Exception {
        MainActivity main = start();
        // With no stored TOS flag, the terms dialog is the latest one and it cannot be cancelled.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertFalse(shadowOf(terms).isCancelable());
        // The dialog shows the tos_content string rendered as HTML, compared here as plain text.
        assertEquals(Html.fromHtml(main.getString(R.string.tos_content)).toString(), text(terms, R.id.msg));

        // The policy link opens the agreement page with hideBtn=1 while the terms dialog stays up.
        terms.findViewById(R.id.to_tos).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), policy.getComponent().getClassName());
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, policy).setup().get();
        assertEquals(url("/static/agreement.html?hideBtn=1"),
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // Cancel finishes both the main screen and the page it started, and leaves TOS unset.
        terms.findViewById(R.id.cancel).performClick();
        assertTrue(main.isFinishing());
        assertTrue(web.isFinishing());
        assertFalse(UserSPManager.getBooleanValueByKey("TOS"));

        MainActivity again = start();
        Dialog terms2 = ShadowDialog.getLatestDialog();
        // The count is taken before confirm so that nextDialog catches the version prompt that
        // confirming brings up.
        int shown = ShadowDialog.getShownDialogs().size();
        terms2.findViewById(R.id.confirm).performClick();
        assertTrue(UserSPManager.getBooleanValueByKey("TOS"));
        assertFalse(terms2.isShowing());
        assertEquals("发现新版本1.1.0", text(nextDialog(shown), R.id.title));
        assertFalse(again.isFinishing());
    }

    @Test
    public void versionPromptForcedOptionalSkipped() throws Exception {
        // With terms already accepted, the first dialog is the version prompt for the seeded
        // 1.1.0.
        UserSPManager.saveVlaueByKey("TOS", true);
        start();
        Dialog optional = nextDialog(0);
        assertEquals("发现新版本1.1.0", text(optional, R.id.title));
        assertEquals("新增合成搜索\n修复转赠页显示问题", text(optional, R.id.msg));
        assertEquals("跳过此版本", text(optional, R.id.cancel));
        // The optional prompt's cancel button stores the offered version name as skipped.
        optional.findViewById(R.id.cancel).performClick();
        assertEquals("1.1.0", UserSPManager.getVlaueByKey("skip_version_name"));

        // With 1.1.0 skipped, the next start shows no new dialog, so the shown count stays at 1.
        versionChecked(start());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // With the skip cleared but the server offering 1.0.9, still no prompt appears.
        serverVersion("androidVersion", "1.0.9");
        UserSPManager.saveVlaueByKey("skip_version_name", "");
        versionChecked(start());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Offering 1.2.0 with androidSwitch set to 1 makes the prompt forced. It has no cancel
        // button, cannot be dismissed, and its title has a space before the version, unlike the
        // optional one.
        serverVersion("androidVersion", "1.2.0");
        serverVersion("androidSwitch", "1");
        UserSPManager.saveVlaueByKey("skip_version_name", "1.1.0");
        start();
        Dialog forced = nextDialog(1);
        assertEquals("发现新版本 1.2.0", text(forced, R.id.title));
        assertEquals("立刻升级", text(forced, R.id.confirm));
        assertNull(forced.findViewById(R.id.cancel));
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void upgradeAsksInstallPermissionDownloadsRejectsUnsignedInstallsSigned() throws Exception {
        UserSPManager.saveVlaueByKey("TOS", true);
        // Storage is granted before start, so the first dialog after confirming the prompt is the
        // install-permission one checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start();
        // Confirming the prompt while installs are not allowed shows a permission dialog. Its
        // confirm opens the unknown-sources settings for this package.
        nextDialog(0).findViewById(R.id.confirm).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("请您开启权限", text(ask, R.id.title));
        ask.findViewById(R.id.confirm).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:top.caldaza.hxtp", settings.getDataString());

        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Allowing installs and giving the running app a signature, then returning from settings,
        // starts the download.
        pm.setCanRequestPackageInstalls(true);
        // Built from the hex string 0102, this signature is what the downloaded archive is matched
        // against.
        Signature sig = new Signature("0102");
        pm.getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[]{sig};
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        // The progress dialog ends at 100% and closes. No archive info is registered for the file
        // yet, so it cannot be matched: it is deleted from the temp directory and no install
        // starts.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("100%", text(progress, R.id.progress_num));
        assertEquals(0, SDUtil.getTempDir().list().length);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A second return from settings downloads again. The file path comes from the last FILE
        // log line and is registered with this package name and signature, so this time the
        // install intent starts.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        List<ShadowLog.LogItem> files = ShadowLog.getLogsForTag("FILE");
        PackageInfo apk = new PackageInfo();
        apk.packageName = main.getPackageName();
        apk.signatures = new Signature[]{sig};
        pm.setPackageArchiveInfo(files.get(files.size() - 1).msg, apk);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The archive is shared through the app's file provider, with read permission granted to
        // the receiver.
        assertEquals("top.caldaza.hxtp.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Each tab is a LinearLayout. Child 0 is visible when the tab is not selected and child 2 when
     * it is; exactly one of the three is selected.
     */
    private static void assertSelected(MainActivity main, int tab) {
        LinearLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < 3; i++) {
            LinearLayout t = (LinearLayout) tabs.getChildAt(i);
            assertEquals(i == tab ? View.GONE : View.VISIBLE, t.getChildAt(0).getVisibility());
            assertEquals(i == tab ? View.VISIBLE : View.GONE, t.getChildAt(2).getVisibility());
        }
    }

    @Test
    public void tabsSwitchPagesFooterFollowsAndNextStartKeepsTab() {
        UserSPManager.saveVlaueByKey("TOS", true);
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.content);
        // getItem is called only to check which fragment type backs each position.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertTrue(pages.getItem(0) instanceof HomeFragment);

        main.findViewById(R.id.tab1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertSelected(main, 1);
        assertTrue(pages.getItem(1) instanceof ComposeFragment);

        // Changing the page on the pager itself also moves the footer, not only tab taps.
        pager.setCurrentItem(2);
        assertSelected(main, 2);
        assertTrue(pages.getItem(2) instanceof MyFragment);

        main.findViewById(R.id.tab0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertSelected(main, 0);

        // After leaving on tab 2 with a double back, a new start opens on tab 2, so the last tab
        // is kept across starts.
        main.findViewById(R.id.tab2).performClick();
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        MainActivity again = start();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.content)).getCurrentItem());
        assertSelected(again, 2);
    }

    @Test
    public void backTwiceLeaves() {
        UserSPManager.saveVlaueByKey("TOS", true);
        MainActivity main = start();
        // A second activity is kept open to show that the exit finishes it as well.
        Activity other = Robolectric.buildActivity(SampleActivity.class).setup().get();
        // The first back only shows a toast. The second finishes both activities and clears the
        // foreground flag.
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
        assertFalse(AppRunData.IS_FORECEGROUND);
    }
}
