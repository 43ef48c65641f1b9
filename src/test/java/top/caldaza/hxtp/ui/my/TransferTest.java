/*
 * Robolectric tests for the held-item detail screen, the transfer payment screen, the transfer
 * records list and the transfer detail screen, all backed by the test server from AppTestBase.
 * Each test logs in as USER and reaches its screen the way a user would: through the my tab's grid
 * or its record entry. Each next screen is built from the Intent the previous one started. Shared
 * helpers from AccountTest and OrderListTest open activities, read text and pick list tabs and
 * rows. held() and sendTo() let the first two tests share the path from the grid to the transfer
 * panel.
 */
package top.caldaza.hxtp.ui.my;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.DoneeDetailBean;
import top.caldaza.hxtp.ui.goods.ChoseCouponActivity;
import top.caldaza.hxtp.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.caldaza.hxtp.ui.my.AccountTest.fromMy;
import static top.caldaza.hxtp.ui.my.AccountTest.my;
import static top.caldaza.hxtp.ui.my.AccountTest.open;
import static top.caldaza.hxtp.ui.my.AccountTest.started;
import static top.caldaza.hxtp.ui.my.AccountTest.text;
import static top.caldaza.hxtp.ui.my.OrderListTest.row;
import static top.caldaza.hxtp.ui.my.OrderListTest.tab;

/** Jobs 30 (NFT detail and transfer), 31 (transfer pay), 32 (transfer records), 33 (transfer detail). */
public class TransferTest extends AppTestBase {

    /** Opens USER's newest held item (金玉满堂, received from OTHER) from the my tab's grid. */
    private OrderNFTDetailActivity held() throws Exception {
        // The my tab shows this user's items only after login. The grid's first item, at position
        // 0, is the one the helper expects. performItemClick passes no view and id 0, so only the
        // position drives the click.
        login(USER);
        MainActivity main = my();
        GridView grid = main.findViewById(R.id.my_coll);
        waitFor(() -> grid.getAdapter() != null);
        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity takes the Intent the grid click queued. open then builds
        // OrderNFTDetailActivity from it.
        OrderNFTDetailActivity nft = open(OrderNFTDetailActivity.class, shadowOf(main).getNextStartedActivity());
        // A non-empty token id serves as the sign that the detail request has answered and filled
        // the screen.
        waitFor(() -> text(nft, R.id.token_id).length() > 0);
        return nft;
    }

    /**
     * Types the target into the transfer panel and taps send. Only OTHER is expected to start
     * DonateActivity, so only then is the started Intent read. For an empty or unverified target,
     * started is never called and null comes back.
     */
    private static Intent sendTo(OrderNFTDetailActivity nft, String target) {
        ((TextView) nft.findViewById(R.id.to_id)).setText(target);
        nft.findViewById(R.id.send_now).performClick();
        return target.equals(OTHER) ? started(nft) : null;
    }

    @Test
    public void nftDetailShowsItemAndHistoryAndTransferPanelChecksTarget() throws Exception {
        OrderNFTDetailActivity nft = held();
        assertEquals("金玉满堂", text(nft, R.id.goods_name));
        assertEquals("138****0001", text(nft, R.id.user_phone));
        assertEquals("长安文创", text(nft, R.id.fxf_name));
        assertEquals("600001", text(nft, R.id.token_id));
        // The transfer-success mark is checked by the resource id its drawable was created from,
        // not by the pixels.
        assertEquals(R.drawable.radio_checked,
                shadowOf(((ImageView) nft.findViewById(R.id.zzcg)).getDrawable()).getCreatedFromResId());
        LinearLayout history = nft.findViewById(R.id.transfer_area);
        // The history area holds three children. The second carries the same masked phone,
        // 139****0002, that later shows as the receiver.
        assertEquals(3, history.getChildCount());
        assertEquals("139****0002", ((TextView) history.getChildAt(1).findViewById(R.id.phone)).getText().toString());

        View panel = nft.findViewById(R.id.send_to_area);
        // The panel opens from send_to and closes both from its own close button and from a tap on
        // the dimmed backdrop, lucency_view.
        nft.findViewById(R.id.send_to).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        nft.findViewById(R.id.to_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        nft.findViewById(R.id.send_to).performClick();
        nft.findViewById(R.id.lucency_view).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // The latest dialog is kept before the empty send. assertSame then proves that no new
        // dialog, such as a loading one, was shown: the empty target is turned away with a toast
        // alone.
        Object before = ShadowDialog.getLatestDialog();
        sendTo(nft, "");
        assertEquals("请输入目标信息", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        // The unverified-receiver answer comes from the server, so the test waits for the toast.
        // peek confirms nothing was started, without consuming the queue.
        sendTo(nft, NOT_AUTHED);
        waitFor(() -> "接收人未实名认证".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(nft).peekNextStartedActivity());

        // For a verified receiver, the receiver's details travel to DonateActivity as a parcelable
        // list under "DoneeDetail"; only its first element is checked.
        Intent donate = sendTo(nft, OTHER);
        assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());
        DoneeDetailBean donee = (DoneeDetailBean) donate.getParcelableArrayListExtra("DoneeDetail").get(0);
        assertEquals("139****0002", donee.doneePhone);
    }

    @Test
    public void transferPayShowsReceiverFeeCouponAndCashierAnswersUnpaid() throws Exception {
        DonateActivity donate = open(DonateActivity.class, sendTo(held(), OTHER));
        assertEquals("李*", text(donate, R.id.name));
        assertEquals("139****0002", text(donate, R.id.phone));
        assertEquals("0xb2e4bd62d4501d6cfd3d65bbab785b3501c9426b", text(donate, R.id.bc_address));
        // A fee of ¥2.00 with a coupon worth 10 shows a payable amount of ¥ 0.00, not a negative
        // figure.
        assertEquals("¥2.00", text(donate, R.id.goods_price));
        assertEquals("-¥ 10", text(donate, R.id.coupon_info));
        assertEquals("¥ 0.00", text(donate, R.id.pay_price));

        // Tapping the coupon line starts the chooser for a result. The same pick.intent both
        // builds the chooser and routes its answer back.
        donate.findViewById(R.id.coupon_info).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(donate).getNextStartedActivityForResult();
        ChoseCouponActivity chooser = open(ChoseCouponActivity.class, pick.intent);
        ListView list = chooser.findViewById(R.id.listview);
        // The test waits for two coupons, which is why the line reads "2张可用" after no coupon is
        // chosen.
        waitFor(() -> list.getAdapter().getCount() == 2);
        chooser.findViewById(R.id.not_use_coupon).performClick();
        // receiveResult hands the chooser's result code and Intent to DonateActivity as
        // onActivityResult would.
        shadowOf(donate).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("2张可用", text(donate, R.id.coupon_info));
        // With no coupon, the payable amount equals the full fee.
        assertEquals("¥2.00", text(donate, R.id.pay_price));

        // The cashier answers that payment is incomplete. The screen must stay open so the user
        // can try again.
        donate.findViewById(R.id.to_pay).performClick();
        waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(donate.isFinishing());
    }

    @Test
    public void transferRecordTabsListSentAndReceivedAndRowOpensDetail() throws Exception {
        login(USER);
        DonateListActivity records = open(DonateListActivity.class, fromMy(R.id.coll_record));
        // tab from OrderListTest selects the sent tab and gives back its ListView. The second
        // argument is 0 here and 1 for the received tab.
        ListView list = tab(records, R.id.send, 0, 2, 0);
        assertEquals("转赠", ((TextView) row(list, 0).findViewById(R.id.status)).getText().toString());
        assertEquals("青铜鼎·壹", ((TextView) row(list, 0).findViewById(R.id.goods_name)).getText().toString());
        // The returned list is not kept. The earlier ListView is read again, so both tabs show
        // their rows in one ListView.
        tab(records, R.id.recieve, 1, 2, 0);
        assertEquals("收到", ((TextView) row(list, 0).findViewById(R.id.status)).getText().toString());
        // Only the row's item_container takes the click. It opens the detail with a non-empty
        // order id.
        row(list, 0).findViewById(R.id.item_container).performClick();
        Intent detail = started(records);
        assertEquals(DonateDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra(DonateDetailActivity.EXTRA_ORDERID).length() > 0);
    }

    @Test
    public void transferDetailShowsPartiesFeeDateImagePushBacksToMainFailureCloses() throws Exception {
        login(USER);
        DonateListActivity records = open(DonateListActivity.class, fromMy(R.id.coll_record));
        ListView list = tab(records, R.id.recieve, 1, 2, 0);
        row(list, 0).findViewById(R.id.item_container).performClick();
        // jump_from "push" changes what the back button does, as checked below. The Intent is kept
        // so the same screen can be opened again once the server is down.
        Intent pushed = started(records).putExtra("jump_from", "push");
        DonateDetailActivity detail = open(DonateDetailActivity.class, pushed);
        ImageView image = detail.findViewById(R.id.goods_img);
        // The wait ends only when the parties are filled in and the image is no longer the loading
        // placeholder, so the asserts below see loaded data.
        waitFor(() -> text(detail, R.id.from).length() > 0 && image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading);
        assertEquals("金玉满堂", text(detail, R.id.goods_name));
        // On the received tab, the sender is OTHER and the receiver is USER, each shown as a
        // masked name followed by a masked phone.
        assertEquals("李* 139****0002", text(detail, R.id.from));
        assertEquals("张** 138****0001", text(detail, R.id.to));
        assertEquals("¥ 2.00", text(detail, R.id.pay_price));
        // The date must have the shape yyyy-MM-dd HH:mm:ss, for example 2024-01-31 09:05:00.
        assertTrue(text(detail, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Because the screen was opened as if from a push, back both finishes it and starts
        // MainActivity.
        detail.findViewById(R.id.to_back).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(MainActivity.class.getName(), started(detail).getComponent().getClassName());

        // With the server stopped, the detail request fails. The timeout toast shows, and the
        // loading dialog must not be left on screen.
        server.stop();
        open(DonateDetailActivity.class, pushed);
        waitFor(() -> Messages.REQUEST_TIMEOUT.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
