package top.caldaza.hxtp.ui.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.goods.GoodsPayActivity;
import top.caldaza.hxtp.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.caldaza.hxtp.ui.my.AccountTest.fromMy;
import static top.caldaza.hxtp.ui.my.AccountTest.open;
import static top.caldaza.hxtp.ui.my.AccountTest.started;
import static top.caldaza.hxtp.ui.my.AccountTest.text;

/** Jobs 27 (coupons), 28 (orders, with the status names), 29 (order detail). */
public class OrderListTest extends AppTestBase {

    /** Taps a tab and waits until the list (or its empty view) shows that many rows and the tab is bold. */
    static ListView tab(Activity a, int tab, int bold, int rows, int emptyId) {
        ListView list = a.findViewById(R.id.listview);
        // The list view is looked up before the tap, and the same instance is returned for reading
        // rows.
        settle();
        a.findViewById(tab).performClick();
        LinearLayout tabs = a.findViewById(R.id.statusLL);
        // A rows value of 0 means the tab should be empty, which is checked through emptyId's
        // visibility. Otherwise the list must be visible with exactly rows items. Both forms also
        // need the bold tab, so a list left over from the previous tab cannot pass.
        waitFor(() -> ((TextView) tabs.getChildAt(bold)).getTypeface() == Typeface.DEFAULT_BOLD
                && (rows == 0 ? a.findViewById(emptyId).getVisibility() == View.VISIBLE
                : list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == rows));
        // Exactly one tab, the one at index bold, may use the bold typeface.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertEquals(i == bold, ((TextView) tabs.getChildAt(i)).getTypeface() == Typeface.DEFAULT_BOLD);
        }
        return list;
    }

    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a new row, so rows that are not on screen
        // can be read too.
        return list.getAdapter().getView(i, null, list);
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void couponTabsShowSealsAndBackgroundsPerState() throws Exception {
        login(USER);
        CouponListActivity coupons = open(CouponListActivity.class, fromMy(R.id.my_coupon));
        ListView list = tab(coupons, R.id.tab_one, 0, 4, 0);
        // Per row: seal visibility, seal image (0 skips that check) and background. The first two
        // rows look usable, the third used and the fourth expired.
        int[][] looks = {{View.GONE, 0, R.drawable.coupon}, {View.GONE, 0, R.drawable.coupon},
                {View.VISIBLE, R.drawable.seal_used, R.drawable.coupon_used},
                {View.VISIBLE, R.drawable.seal_expired, R.drawable.coupon_used}};
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            assertEquals(looks[i][0], row.findViewById(R.id.status).getVisibility());
            if (looks[i][1] != 0) assertEquals(looks[i][1], image(row, R.id.status));
            assertEquals(looks[i][2], image(row, R.id.bg));
        }
        assertEquals("¥10", ((TextView) row(list, 0).findViewById(R.id.amount)).getText().toString());

        // Tab two's second row has the plain coupon background; tab three's second row carries the
        // expired seal.
        tab(coupons, R.id.tab_two, 1, 2, 0);
        assertEquals(R.drawable.coupon, image(row(list, 1), R.id.bg));
        tab(coupons, R.id.tab_three, 2, 2, 0);
        assertEquals(R.drawable.seal_expired, image(row(list, 1), R.id.status));
        // After switching to OTHER, the same tab shows the no_data view and hides the list.
        login(OTHER);
        tab(coupons, R.id.tab_three, 2, 0, R.id.no_data);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void orderTabsNameStatusesAndUnpaidRowsOfferPay() throws Exception {
        login(USER);
        OrderListActivity orders = open(OrderListActivity.class, fromMy(R.id.my_order));
        // The status tabs sit in statusLL in this order: all, wait pay, paid, timeout; these are
        // the bold indices passed here.
        tab(orders, R.id.all_order, 0, 6, 0);
        ListView list = tab(orders, R.id.already_pay, 2, 4, 0);
        assertEquals("已完成", ((TextView) row(list, 0).findViewById(R.id.order_status)).getText().toString());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.to_pay).getVisibility());
        tab(orders, R.id.timeout_close, 3, 1, 0);
        assertEquals("超时关闭", ((TextView) row(list, 0).findViewById(R.id.order_status)).getText().toString());

        tab(orders, R.id.wait_pay, 1, 1, 0);
        View row = row(list, 0);
        assertEquals("未付款", ((TextView) row.findViewById(R.id.order_status)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.to_pay).getVisibility());
        // The countdown shows minutes 00 to 05 and seconds 00 to 59.
        assertTrue(((TextView) row.findViewById(R.id.pay_count_down)).getText().toString()
                .matches("剩0[0-5]分[0-5]\\d秒自动关闭"));
        String id = ((TextView) row.findViewById(R.id.order_no)).getText().toString();

        // The row body opens the detail with the order number. The pay button opens payment with
        // the same id and the price 99.00.
        row.findViewById(R.id.item_container).performClick();
        assertEquals(id, started(orders).getStringExtra(OrderDetailActivity.EXTRA_ORDERID));
        row.findViewById(R.id.to_pay).performClick();
        Intent pay = started(orders);
        assertEquals(GoodsPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(id, pay.getStringExtra(GoodsPayActivity.EXTRA_ORDERID));
        assertEquals("99.00", pay.getStringExtra(GoodsPayActivity.EXTRA_GPRICE));
    }

    @Test
    public void orderDetailShowsFieldsCouponOnlyWithOneAndPushBacksToMain() throws Exception {
        login(USER);
        OrderListActivity orders = open(OrderListActivity.class, fromMy(R.id.my_order));
        ListView list = tab(orders, R.id.wait_pay, 1, 1, 0);
        row(list, 0).findViewById(R.id.item_container).performClick();
        Intent intent = started(orders);
        OrderDetailActivity detail = open(OrderDetailActivity.class, intent);
        // The detail is filled in later, so the test waits for a non-empty status first.
        waitFor(() -> text(detail, R.id.order_status).length() > 0);
        assertEquals("未付款", text(detail, R.id.order_status));
        assertEquals("青铜鼎·壹", text(detail, R.id.goods_name));
        // A total of 99.00 less the 10 coupon gives 89.00 paid, and the coupon row appears with -¥
        // 10.
        assertEquals("¥ 99.00", text(detail, R.id.total_price));
        assertEquals("¥ 89.00", text(detail, R.id.pay_price));
        assertEquals(intent.getStringExtra(OrderDetailActivity.EXTRA_ORDERID), text(detail, R.id.order_no));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.coupon_area).getVisibility());
        assertEquals("-¥ 10", text(detail, R.id.coupon_amount));
        // The creation time is shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(detail, R.id.create_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        detail.findViewById(R.id.to_back).performClick();
        assertTrue(detail.isFinishing());

        tab(orders, R.id.timeout_close, 3, 1, 0);
        row(list, 0).findViewById(R.id.item_container).performClick();
        // With jump_from set to push, back on the detail also starts MainActivity as it finishes.
        OrderDetailActivity closed = open(OrderDetailActivity.class, started(orders).putExtra("jump_from", "push"));
        waitFor(() -> text(closed, R.id.order_status).length() > 0);
        assertEquals("超时关闭", text(closed, R.id.order_status));
        // The timed-out order has no coupon row.
        assertEquals(View.GONE, closed.findViewById(R.id.coupon_area).getVisibility());
        closed.onBackPressed();
        assertTrue(closed.isFinishing());
        assertEquals(MainActivity.class.getName(), started(closed).getComponent().getClassName());
    }
}
