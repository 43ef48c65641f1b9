/*
 * Checks the my tab of MainActivity: the header and held items as the login changes, the banner
 * asking to save the chain key, and where each menu entry leads. openMyTab returns the
 * ActivityController so a test can pause and resume the activity after changing the login; that is
 * how the tab is made to pick up the new state. opened taps an entry and returns the started class
 * name, or for the web page screen its URL, so one assertion covers both kinds of target.
 */
package top.caldaza.hxtp.ui.my;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.WebviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyTabTest extends AppTestBase {

    /** MainActivity as the app starts it once the terms are saved, switched to the my tab. */
    private static ActivityController<MainActivity> openMyTab() {
        UserSPManager.saveVlaueByKey("TOS", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.tab2).performClick();
        // The condition already holds, so this wait ends at its first check.
        waitFor(() -> true);
        return c;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String opened(MainActivity main, int id) {
        main.findViewById(id).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        String cls = next.getComponent().getClassName();
        // Every web page shares one activity class, so the URL extra is what tells them apart.
        return cls.equals(WebviewActivity.class.getName()) ? next.getStringExtra(WebviewActivity.EXTRA_URL) : cls;
    }

    @Test
    public void headerAndHeldItemsFollowLogin() throws Exception {
        ActivityController<MainActivity> c = openMyTab();
        MainActivity main = c.get();
        // Logged out: placeholder texts, no auth entry, and the empty-collection view in place of
        // the grid.
        assertEquals("未登录", text(main, R.id.name));
        assertEquals("登录后可查看数字藏品", text(main, R.id.phone));
        assertEquals(View.GONE, main.findViewById(R.id.to_auth).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_collection).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_coll).getVisibility());

        login(USER);
        // The tab is paused and resumed after each login change so that it reloads the user.
        c.pause().resume();
        GridView grid = main.findViewById(R.id.my_coll);
        ImageView avatar = main.findViewById(R.id.user_img);
        // Waits for the phone, the grid adapter and an avatar bitmap 48 pixels wide before
        // checking the rest.
        waitFor(() -> USER.equals(text(main, R.id.phone)) && grid.getAdapter() != null
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);
        assertEquals("张晓明", text(main, R.id.name));
        assertEquals(View.GONE, main.findViewById(R.id.to_auth).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.save_pk_area).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_collection).getVisibility());
        // USER holds six items. Tapping the first opens its detail with the ucgId of entry 0 in
        // the server's collection list.
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent nft = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderNFTDetailActivity.class.getName(), nft.getComponent().getClassName());
        JSONObject held = call("POST", "/user-info/getUserCollectionDetail", "").getJSONObject("data")
                .getJSONArray("collectionList").getJSONObject(0);
        assertEquals(held.getString("ucgId"), nft.getStringExtra("ucgId"));

        // For NOT_AUTHED the name is hidden, the auth entry shows, and the empty view replaces the
        // grid.
        login(NOT_AUTHED);
        c.pause().resume();
        waitFor(() -> NOT_AUTHED.equals(text(main, R.id.phone))
                && main.findViewById(R.id.no_collection).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.to_auth).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.name).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void keyBannerShownUntilSavedAndOpensBlockchainInfo() throws Exception {
        login(USER);
        // A stored BC_PK for a logged-in user makes the banner appear.
        UserSPManager.saveVlaueByKey(UserSPManager.BC_PK, "0x5f2a");
        ActivityController<MainActivity> c = openMyTab();
        MainActivity main = c.get();
        View banner = main.findViewById(R.id.save_pk_area);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(BlockchainInfoActivity.class.getName(), opened(main, R.id.to_sava));

        // had_save hides the banner and records SAVE_PK, so it stays hidden after a resume.
        main.findViewById(R.id.had_save).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        GridView grid = main.findViewById(R.id.my_coll);
        waitFor(() -> grid.getAdapter() != null);
        Object shown = grid.getAdapter();
        TextView phone = main.findViewById(R.id.phone);
        // Clearing the phone and waiting for it to be refilled, along with a new grid adapter,
        // proves the resume reloaded the tab rather than leaving the banner state unchanged.
        phone.setText("");
        c.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
        waitFor(() -> USER.contentEquals(phone.getText()) && grid.getAdapter() != shown);
        assertFalse(UserSPManager.getVlaueByKey(UserSPManager.SAVE_PK).isEmpty());
    }

    @Test
    public void menuEntriesNeedLoginThenOpenTheirScreens() throws Exception {
        MainActivity main = openMyTab().get();
        // While logged out, every entry, the web ones included, leads to login.
        int[] entries = {R.id.user_info, R.id.my_order, R.id.coll_record, R.id.my_coupon,
                R.id.add_group, R.id.share_invite, R.id.credits_mall};
        for (int id : entries) {
            assertEquals(LoginActivity.class.getName(), opened(main, id));
        }
        // The entries below open their screens right after login without a resume. The last three
        // open the shared web page with different p values.
        login(USER);
        assertEquals(OrderListActivity.class.getName(), opened(main, R.id.my_order));
        assertEquals(DonateListActivity.class.getName(), opened(main, R.id.coll_record));
        assertEquals(CouponListActivity.class.getName(), opened(main, R.id.my_coupon));
        assertTrue(opened(main, R.id.add_group).endsWith("page.html?p=fans"));
        assertTrue(opened(main, R.id.share_invite).endsWith("page.html?p=share"));
        assertTrue(opened(main, R.id.credits_mall).endsWith("page.html?p=shop"));
    }
}
