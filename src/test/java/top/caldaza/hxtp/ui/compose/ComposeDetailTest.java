/*
 * Walks ComposeDetailActivity as reached from the compose tab grid while logged in as USER. The
 * first recipe shows its name, issuer, a still image, three images, two needed items whose stock
 * meets need, and two composer avatars whose list opens and closes. Composing it succeeds, and
 * confirming the dialog finishes the screen. The second recipe shows a GIF and pink stock for its
 * short item, and gets the server's shortage refusal. With the server stopped, it ends in the
 * timeout toast with the latest dialog closed.
 */
package top.caldaza.hxtp.ui.compose;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifImageView;
import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComposeDetailTest extends AppTestBase {

    /** Logged in as USER, taps a recipe on the compose tab and opens the detail it starts. */
    private static ComposeDetailActivity openRecipe(int position) throws Exception {
        login(USER);
        // Reuses ComposeTabTest.openTab to reach the compose tab with the terms saved and storage
        // permission granted.
        MainActivity main = ComposeTabTest.openTab(R.id.tab1);
        GridView grid = main.findViewById(R.id.search_result);
        waitFor(() -> grid.getAdapter() != null);
        // The position picks the recipe: 0 is 金玉满堂 and 1 is 锦绣长安, in the order the grid lists
        // them.
        grid.performItemClick(null, position, 0);
        ComposeDetailActivity detail = Robolectric.buildActivity(ComposeDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until a view with id sub_coll_area is present in the detail's hierarchy before any
        // check reads it.
        waitFor(() -> detail.findViewById(R.id.sub_coll_area) != null);
        return detail;
    }

    /**
     * row indexes the needed-item rows inside sub_coll_area; each row has its own my_count text.
     */
    private static TextView stock(ComposeDetailActivity detail, int row) {
        LinearLayout needs = detail.findViewById(R.id.sub_coll_area);
        return needs.getChildAt(row).findViewById(R.id.my_count);
    }

    @Test
    public void detailShowsNeedsAndComposersThenComposes() throws Exception {
        ComposeDetailActivity detail = openRecipe(0);
        assertEquals("金玉满堂", ((TextView) detail.findViewById(R.id.goods_name)).getText().toString());
        assertEquals("长安文创", ((TextView) detail.findViewById(R.id.fxf_name)).getText().toString());
        // Compared by exact class, because GifImageView extends ImageView and an instanceof check
        // would also accept a GIF.
        assertEquals(ImageView.class, ((LinearLayout) detail.findViewById(R.id.goods_img)).getChildAt(0).getClass());
        assertEquals(3, ((LinearLayout) detail.findViewById(R.id.lv_imgs)).getChildCount());
        LinearLayout needs = detail.findViewById(R.id.sub_coll_area);
        assertEquals(2, needs.getChildCount());
        assertEquals("青铜鼎·壹", ((TextView) needs.getChildAt(0).findViewById(R.id.coll_name)).getText().toString());
        assertEquals("需要：2个", ((TextView) needs.getChildAt(0).findViewById(R.id.need_count)).getText().toString());
        assertEquals("我的库存：2个", stock(detail, 0).getText().toString());
        // A stock of 2 meets the need of 2, so the text keeps a colour other than pink.
        assertNotEquals(detail.getColor(R.color.colorPink), stock(detail, 0).getCurrentTextColor());
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.avatars)).getChildCount());

        // Tapping the avatar row shows the zjhc_area panel and loads the composers into zjlq_list.
        detail.findViewById(R.id.avatars_area).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.zjhc_area).getVisibility());
        ListView composers = detail.findViewById(R.id.zjlq_list);
        waitFor(() -> composers.getAdapter() != null);
        assertEquals(2, composers.getAdapter().getCount());
        View first = composers.getAdapter().getView(0, null, composers);
        // Phone numbers are masked to their first three and last four digits, as in 138****0001.
        assertEquals("138****0001", ((TextView) first.findViewById(R.id.phone)).getText().toString());
        detail.findViewById(R.id.to_close).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.zjhc_area).getVisibility());

        detail.findViewById(R.id.compose_now).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("恭喜您合成成功", ((TextView) done.findViewById(R.id.msg)).getText().toString());
        // The screen stays open until the success dialog's confirm is tapped.
        assertFalse(detail.isFinishing());
        done.findViewById(R.id.confirm).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void tooFewItemsShowPinkStockServerRefusalAndFailure() throws Exception {
        ComposeDetailActivity detail = openRecipe(1);
        // Uses instanceof rather than exact class, since the GIF case is the ImageView subclass.
        assertTrue(((LinearLayout) detail.findViewById(R.id.goods_img)).getChildAt(0) instanceof GifImageView);
        assertEquals("我的库存：1个", stock(detail, 1).getText().toString());
        // Row 1 holds 1 against a need of 2, so its stock is pink, while row 0 on the same screen
        // is not.
        assertEquals(detail.getColor(R.color.colorPink), stock(detail, 1).getCurrentTextColor());
        assertNotEquals(detail.getColor(R.color.colorPink), stock(detail, 0).getCurrentTextColor());

        detail.findViewById(R.id.compose_now).performClick();
        // The toast carries the server's refusal, naming the item, the amount needed and the
        // amount in stock.
        waitFor(() -> "材料不足：飞天壁画需要2个，库存1个".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());

        // Stopping the server turns the next compose tap into a failed request, which is reported
        // as Messages.REQUEST_TIMEOUT.
        server.stop();
        detail.findViewById(R.id.compose_now).performClick();
        waitFor(() -> Messages.REQUEST_TIMEOUT.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
