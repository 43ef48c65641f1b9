/*
 * Exercises SampleActivity: its title and back button, a row its LVAdapter renders from one
 * OrderDetailBean, and a list request against a stopped server. That request must end in the
 * timeout toast with its dialog dismissed.
 */
package top.caldaza.hxtp.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.OrderDetailBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SampleActivityTest extends AppTestBase {

    private static SampleActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
        return Robolectric.buildActivity(SampleActivity.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleAndGoesBack() {
        SampleActivity sample = open();
        assertEquals("我的订单", ((TextView) sample.findViewById(R.id.title)).getText().toString());
        sample.findViewById(R.id.to_back).performClick();
        assertTrue(sample.isFinishing());
    }

    @Test
    public void orderRowShowsNumberStatusCountAndAmount() {
        SampleActivity sample = open();
        OrderDetailBean order = new OrderDetailBean();
        order.orderRandomId = "A100";
        order.orderStatus = "1";
        order.buyNumber = "2";
        order.payMoney = "198.00";
        sample.orderList.add(order);
        // LVAdapter is an inner class, so it is created through the activity instance; position 0
        // is the order just added to orderList, and the row is read without being attached.
        View row = sample.new LVAdapter().getView(0, null, null);
        assertEquals("订单号：A100", text(row, R.id.order_no));
        // The status is shown as the raw code "1", not as a label.
        assertEquals("1", text(row, R.id.order_status));
        assertEquals("共2件商品  小计：", text(row, R.id.goods_count));
        assertEquals("¥198.00", text(row, R.id.goods_amount));
    }

    @Test
    public void failedListRequestClosesItsDialog() throws Exception {
        SampleActivity sample = open();
        // With the server stopped, the request fails, and the app reports this as
        // Messages.REQUEST_TIMEOUT.
        server.stop();
        // getData is private and takes an int page, here 0, so reflection is used to reach it.
        Method getData = SampleActivity.class.getDeclaredMethod("getData", int.class); // nothing calls it yet
        getData.setAccessible(true);
        getData.invoke(sample, 0);
        waitFor(() -> Messages.REQUEST_TIMEOUT.equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the one getData opened, and it must be closed once the failure
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
