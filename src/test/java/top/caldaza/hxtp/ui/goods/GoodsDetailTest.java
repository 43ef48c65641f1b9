/*
 * Opens goods detail screens from the buy buttons of the five home list rows and checks what each
 * shows: media kind (still image, GIF or video), detail images, info entries, price, buyer list,
 * and the buy button for on-sale, sold-out, starting-soon and later sales. Another test runs the
 * sale countdown second by second on the main looper until buying opens. The share and buy paths
 * go through login and then the real-name check. A second quick buy tap is refused, the pay screen
 * receives the new order, and a failed network call closes the dialog. One MainActivity per test
 * is built on first use and reused for every detail opened.
 */
package top.caldaza.hxtp.ui.goods;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.droidsonroids.gif.GifImageView;
import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.my.RealNameAuthActivity;
import top.caldaza.hxtp.ui.widget.WebviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodsDetailTest extends AppTestBase {

    /**
     * Built on the first detail call and reused, so later calls in the same test tap rows of the
     * same home list.
     */
    private MainActivity main;

    /** Taps the buy button of a home row and opens the goods detail that tap starts. */
    private GoodsDetailActivity detail(int row) {
        if (main == null) {
            // Marks the terms as accepted before the main screen is built.
            UserSPManager.saveVlaueByKey("TOS", true);
            // Granted, so the only activities started are the ones the taps start.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ListView list = main.findViewById(R.id.listview);
        // The list holds its header views plus five goods rows once the backend has answered.
        waitFor(() -> list.getCount() == list.getHeaderViewsCount() + 5);
        // Offsetting by the header count makes row 0 the first goods row; getView builds a fresh
        // row whose to_detail button starts the detail screen.
        list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(R.id.to_detail).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, next).setup().get();
        LinearLayout page = detail.findViewById(R.id.lv_imgs);
        // The detail content loads after the screen is set up, so the image container is empty
        // until it arrives.
        waitFor(() -> page.getChildCount() > 0);
        return detail;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View media(Activity detail) {
        return ((LinearLayout) detail.findViewById(R.id.goods_img)).getChildAt(0);
    }

    private static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Seconds left in "距抢购开始 hh:mm:ss". */
    private static int left(TextView buy) {
        // For "距抢购开始 01:59:58" the parts are 01, 59 and 58, giving 3600 + 3540 + 58 = 7198
        // seconds.
        String[] t = buy.getText().toString().substring("距抢购开始 ".length()).split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    @Test
    public void detailShowsMediaImagesInfoPriceAndBuyState() {
        GoodsDetailActivity onSale = detail(0);
        View d = onSale.getWindow().getDecorView();
        assertEquals("青铜鼎·壹", text(d, R.id.goods_name));
        assertEquals("长安文创", text(d, R.id.fxf_name));
        assertEquals("¥99.00", text(d, R.id.goods_price));
        assertEquals("立即购买", text(d, R.id.buy_now));
        // The negative check is needed because GifImageView is itself an ImageView.
        assertTrue(media(onSale) instanceof ImageView && !(media(onSale) instanceof GifImageView));
        // header, two detail images, footer
        assertEquals(4, ((LinearLayout) d.findViewById(R.id.lv_imgs)).getChildCount());
        LinearLayout info = d.findViewById(R.id.info_container);
        // Child 1 is the issue-quantity entry, with its value given in 份.
        assertEquals(4, info.getChildCount());
        assertEquals("发行数量", text(info.getChildAt(1), R.id.key));
        assertEquals("100份", text(info.getChildAt(1), R.id.value));
        View buyers = onSale.findViewById(R.id.avatars_area);
        assertEquals(View.VISIBLE, buyers.getVisibility());
        // Tapping the buyer avatars shows the buyer list area, whose adapter is set only once the
        // list has loaded.
        buyers.performClick();
        assertEquals(View.VISIBLE, onSale.findViewById(R.id.zjlq_area).getVisibility());
        ListView buyerList = onSale.findViewById(R.id.zjlq_list);
        waitFor(() -> buyerList.getAdapter() != null);
        assertEquals(2, buyerList.getAdapter().getCount());

        // Row 1 has GIF media, row 2 is sold out, row 3 opens within hours and row 4 opens on a
        // later date.
        assertTrue(media(detail(1)) instanceof GifImageView);
        GoodsDetailActivity soldOut = detail(2);
        assertEquals("已结束", text(soldOut.getWindow().getDecorView(), R.id.buy_now));
        // A sold-out item has no buy listener and hides the share area.
        assertFalse(soldOut.findViewById(R.id.buy_now).hasOnClickListeners());
        assertEquals(View.GONE, soldOut.findViewById(R.id.share_area).getVisibility());
        GoodsDetailActivity soon = detail(3);
        assertTrue(media(soon) instanceof VideoView);
        // The starting-soon item is about two hours away, so the countdown's hour field reads 01.
        assertTrue(text(soon.getWindow().getDecorView(), R.id.buy_now).startsWith("距抢购开始 01:"));
        assertEquals(View.GONE, soon.findViewById(R.id.avatars_area).getVisibility());
        GoodsDetailActivity later = detail(4);
        // A later sale shows its opening date and time instead of a countdown and takes no taps.
        assertTrue(text(later.getWindow().getDecorView(), R.id.buy_now).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 开售"));
        assertFalse(later.findViewById(R.id.buy_now).hasOnClickListeners());
    }

    @Test
    public void saleCountdownTicksEachSecondThenOffersBuy() {
        GoodsDetailActivity soon = detail(3);
        TextView buy = soon.findViewById(R.id.buy_now);
        int left = left(buy);
        // The range leaves room for time passing between the backend setting the start and this
        // read.
        assertTrue(left > 7100 && left <= 7200);
        assertFalse(buy.hasOnClickListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(left - 1, left(buy));
        // Second by second: the runnable posts its next tick from the time it runs.
        for (int i = 2; i < left; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After 1 + (left - 2) seconds, for example 7197 of 7198, one second is left on the label.
        assertEquals("距抢购开始 00:00:01", buy.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The last tick switches the label to buy and attaches the listener; logged out, the tap
        // starts login.
        assertEquals("立即购买", buy.getText().toString());
        buy.performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(soon));
    }

    @Test
    public void shareNeedsLoginAndRealNameThenRefreshesLabelAndOpensPage() throws Exception {
        GoodsDetailActivity detail = detail(0);
        View page = detail.getWindow().getDecorView();
        View share = detail.findViewById(R.id.share_but);
        assertEquals("领取抢购白名单资格", text(page, R.id.share_label));
        assertEquals("去领取", text(page, R.id.share_but));
        share.performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(detail));
        // NOT_AUTHED is logged in but not real-name verified, so sharing shows a toast and opens
        // verification.
        login(NOT_AUTHED);
        share.performClick();
        assertEquals("实名认证后方可参与", ShadowToast.getTextOfLatestToast());
        assertEquals(RealNameAuthActivity.class.getName(), startedClass(detail));

        login(USER);
        // With a verified user the share call goes to the backend; the web page starts only after
        // it answers, and the labels switch to the obtained state.
        share.performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // Row 0 is collection 1, so the page URL ends with that id.
        assertTrue(web.getStringExtra(WebviewActivity.EXTRA_URL).endsWith("collectionId=1"));
        assertEquals("您已获得抢购白名单", text(page, R.id.share_label));
        assertEquals("查看", text(page, R.id.share_but));
    }

    @Test
    public void buyNeedsLoginAndRealNameRefusesFastRepeatAndOpensPay() throws Exception {
        GoodsDetailActivity detail = detail(0);
        View buy = detail.findViewById(R.id.buy_now);
        buy.performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(detail));
        login(NOT_AUTHED);
        buy.performClick();
        assertEquals("实名认证后方可购买", ShadowToast.getTextOfLatestToast());
        assertEquals(RealNameAuthActivity.class.getName(), startedClass(detail));

        login(USER);
        buy.performClick();
        // The second tap, right after the first, is refused with the dialog message read below.
        buy.performClick();
        assertEquals("您操作的过快", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.msg));
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(GoodsPayActivity.class.getName(), pay.getComponent().getClassName());
        // The unpaid order list's first entry is the order this tap placed, so its id must match
        // the one handed to the pay screen.
        JSONObject open = call("POST", "/orders/getOrderList", "orderType=0")
                .getJSONObject("data").getJSONArray("orderInfoBeanList").getJSONObject(0);
        assertEquals(open.getString("orderRandomId"), pay.getStringExtra(GoodsPayActivity.EXTRA_ORDERID));
        assertEquals("青铜鼎·壹", open.getString("cgName"));
        // The price extra is a bare number string, without the currency sign.
        assertEquals("99.00", pay.getStringExtra(GoodsPayActivity.EXTRA_GPRICE));
        GoodsPayActivity screen = Robolectric.buildActivity(GoodsPayActivity.class, pay).setup().get();
        assertEquals("青铜鼎·壹", text(screen.getWindow().getDecorView(), R.id.goods_name));
    }

    @Test
    public void buyFailingOnTheNetworkClosesItsDialog() throws Exception {
        GoodsDetailActivity detail = detail(0);
        login(USER);
        // With the server stopped, the buy request fails; the test waits for the timeout toast and
        // then expects the latest dialog to be closed.
        server.stop();
        detail.findViewById(R.id.buy_now).performClick();
        waitFor(() -> Messages.REQUEST_TIMEOUT.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
