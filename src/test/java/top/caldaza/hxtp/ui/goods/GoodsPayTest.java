/*
 * Drives the pay screen, opened from the first order in my order list whose pay button is visible.
 * The screen shows the order and a coupon applied on load, and the coupon picker can swap or drop
 * that coupon. The cashier answers unpaid for a new order and reports success for an already paid
 * one. Results are also injected by hand to check cent rounding and the zero floor of the pay
 * price, and the five-minute countdown is run until the order closes. A last test checks that the
 * success screen ignores back and closes only through its own button.
 */
package top.caldaza.hxtp.ui.goods;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.ui.my.OrderListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoodsPayTest extends AppTestBase {

    /** Taps 去支付 on the newest unpaid row of my orders and opens the pay screen it starts. */
    private static GoodsPayActivity payNewestUnpaid() {
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listview);
        waitFor(() -> list.getCount() > 0);
        // Rows are scanned in adapter order, and only the first row with a visible pay button is
        // tapped.
        for (int i = 0; i < list.getCount(); i++) {
            View toPay = list.getAdapter().getView(i, null, list).findViewById(R.id.to_pay);
            if (toPay.getVisibility() == View.VISIBLE) {
                toPay.performClick();
                break;
            }
        }
        Intent next = shadowOf(orders).getNextStartedActivity();
        GoodsPayActivity pay = Robolectric.buildActivity(GoodsPayActivity.class, next).setup().get();
        // The countdown label becomes visible once the order details have loaded.
        waitFor(() -> pay.findViewById(R.id.pay_count_down).getVisibility() == View.VISIBLE);
        return pay;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Seconds left in "请在mm分ss秒内完成付款". */
    private static int left(Activity pay) {
        String t = text(pay, R.id.pay_count_down);
        // For "请在04分59秒内完成付款" the minute field is characters 2 to 3 and the second field is
        // characters 5 to 6, giving 4 * 60 + 59 = 299.
        return Integer.parseInt(t.substring(2, 4)) * 60 + Integer.parseInt(t.substring(5, 7));
    }

    /** Taps coupon_info, lets the picker act on its own screen, and hands its result back. */
    private static void pickCoupon(GoodsPayActivity pay, java.util.function.Consumer<ChoseCouponActivity> act) {
        // The picker is built from the same intent the pay screen started, so it sees its extras.
        // It must finish itself inside act, and its result is then delivered back against that
        // same request.
        pay.findViewById(R.id.coupon_info).performClick();
        Intent open = shadowOf(pay).getNextStartedActivity();
        ChoseCouponActivity picker = Robolectric.buildActivity(ChoseCouponActivity.class, open).setup().get();
        ListView list = picker.findViewById(R.id.listview);
        // The logged-in user has two coupons, so the picker lists two rows.
        waitFor(() -> list.getCount() == 2);
        act.accept(picker);
        assertTrue(picker.isFinishing());
        shadowOf(pay).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void payScreenShowsOrderPicksOrDropsCouponAndCashierAnswersUnpaid() throws Exception {
        login(USER);
        GoodsPayActivity pay = payNewestUnpaid();
        assertEquals("青铜鼎·壹", text(pay, R.id.goods_name));
        assertEquals("¥ 99.00", text(pay, R.id.unit_price));
        assertTrue(text(pay, R.id.pay_count_down).matches("请在0[45]分\\d\\d秒内完成付款"));
        waitFor(() -> text(pay, R.id.coupon_info).equals("-¥ 10"));
        // 99.00 less the 10 coupon gives 89.00.
        assertEquals("¥ 89.00", text(pay, R.id.pay_price));

        pickCoupon(pay, picker -> {
            ListView list = picker.findViewById(R.id.listview);
            // The second coupon is worth 5, so the price becomes 99.00 - 5 = 94.00.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        });
        assertEquals("-¥ 5", text(pay, R.id.coupon_info));
        assertEquals("¥ 94.00", text(pay, R.id.pay_price));
        pay.findViewById(R.id.to_pay).performClick();
        // A new order is not paid yet, so the cashier's answer leaves the screen open, and the
        // chosen coupon is now stored on the order.
        waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        JSONObject order = call("POST", "/orders/getOrderList", "orderType=0")
                .getJSONObject("data").getJSONArray("orderInfoBeanList").getJSONObject(0);
        assertEquals("CP1002", order.getJSONObject("orderCoupon").getString("cuRandomId"));

        pickCoupon(pay, picker -> picker.findViewById(R.id.not_use_coupon).performClick());
        // Dropping the coupon brings back the full price and a label with the number of usable
        // coupons.
        assertEquals("2张可用", text(pay, R.id.coupon_info));
        assertEquals("¥ 99.00", text(pay, R.id.pay_price));
    }

    @Test
    public void paidOrderClosesWithSuccess() throws Exception {
        login(USER);
        // orderType=1 lists paid orders; the first one is reopened in the pay screen.
        String paid = call("POST", "/orders/getOrderList", "orderType=1").getJSONObject("data")
                .getJSONArray("orderInfoBeanList").getJSONObject(0).getString("orderRandomId");
        Intent intent = new Intent().putExtra(GoodsPayActivity.EXTRA_ORDERID, paid);
        GoodsPayActivity pay = Robolectric.buildActivity(GoodsPayActivity.class, intent).setup().get();
        pay.findViewById(R.id.to_pay).performClick();
        // Paying an order that is already paid ends with the success toast and closes the screen.
        waitFor(pay::isFinishing);
        assertEquals("恭喜您购买成功。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payPriceRoundsToCentsNeverBelowZeroAndCountdownCloses() throws Exception {
        login(USER);
        // Ordering collection 2 makes it the newest unpaid order; 49.90 after the 10 coupon means
        // a unit price of 59.90.
        call("POST", "/orders/placeOrder", "cgId=2&bugNum=1");
        GoodsPayActivity pay = payNewestUnpaid();
        waitFor(() -> text(pay, R.id.coupon_info).equals("-¥ 10"));
        assertEquals("¥ 49.90", text(pay, R.id.pay_price));
        pay.findViewById(R.id.coupon_info).performClick();
        Intent open = shadowOf(pay).getNextStartedActivity();
        shadowOf(pay).receiveResult(open, Activity.RESULT_OK, new Intent()
                .putExtra(ChoseCouponActivity.EXTRA_COUPON_ID, "X").putExtra(ChoseCouponActivity.EXTRA_COUPON_PRICE, "59.895"));
        assertEquals("¥ 0.01", text(pay, R.id.pay_price));
        shadowOf(pay).receiveResult(open, Activity.RESULT_OK, new Intent()
                .putExtra(ChoseCouponActivity.EXTRA_COUPON_ID, "X").putExtra(ChoseCouponActivity.EXTRA_COUPON_PRICE, "60"));
        assertEquals("¥ 0.00", text(pay, R.id.pay_price));
        // A cancelled pick leaves the last price in place.
        shadowOf(pay).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals("¥ 0.00", text(pay, R.id.pay_price));

        int left = left(pay);
        // The window is 300 seconds, with room for up to ten to have passed already.
        assertTrue(left > 290 && left <= 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(left - 1, left(pay));
        // One second plus left - 1 more makes the whole window, for example 1 + 298 = 299, after
        // which the label reports the order closed.
        for (int i = 1; i < left; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("订单已超时关闭", text(pay, R.id.pay_count_down));
    }

    @Test
    public void paySuccessScreenIgnoresBackAndClosesOnToBack() {
        GoodsPaySuccActivity succ = Robolectric.buildActivity(GoodsPaySuccActivity.class,
                new Intent().putExtra(GoodsPaySuccActivity.EXTRA_ORDERID, "1")).setup().get();
        // Both the down and the up events of back are sent, and the screen still does not finish.
        succ.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        succ.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(succ.isFinishing());
        succ.findViewById(R.id.to_back).performClick();
        assertTrue(succ.isFinishing());
    }
}
