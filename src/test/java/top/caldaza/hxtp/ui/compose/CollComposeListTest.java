/*
 * Opens CollComposeListActivity against the seeded backend, checks that it lists three recipes,
 * and follows row taps into ComposeDetailActivity by the cgId extra. For a logged-in user, the
 * detail then shows the recipe name. A logged-out user gets the server's 请先登录 toast and no images.
 */
package top.caldaza.hxtp.ui.compose;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CollComposeListTest extends AppTestBase {

    /** Starts the list by intent, waits for it, and taps the given view of the given row. */
    private static Intent tapRow(int position, int viewId) {
        CollComposeListActivity list = Robolectric.buildActivity(CollComposeListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CollComposeListActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.listview);
        // A set adapter is taken as the sign that the list answer has arrived.
        waitFor(() -> rows.getAdapter() != null);
        assertEquals(3, rows.getAdapter().getCount());
        // Builds the row afresh from the adapter instead of finding it on screen, so no layout
        // pass is needed before clicking.
        View row = rows.getAdapter().getView(position, null, rows);
        row.findViewById(viewId).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ComposeDetailActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void listShowsAllRecipesAndOpensTheirDetail() throws Exception {
        // Row 0 carries cgId 6 and row 2 carries cgId 8 in the seeded data; tapping the image
        // starts the detail even before login.
        assertEquals("6", tapRow(0, R.id.iv).getStringExtra("cgId"));
        login(USER);
        Intent detail = tapRow(2, R.id.to_detail);
        assertEquals("8", detail.getStringExtra("cgId"));
        // The started Intent is only recorded, so the detail screen is built from it here.
        ComposeDetailActivity screen = Robolectric.buildActivity(ComposeDetailActivity.class, detail).setup().get();
        waitFor(() -> screen.findViewById(R.id.goods_name) != null);
        assertEquals("盛世华章", ((TextView) screen.findViewById(R.id.goods_name)).getText().toString());
    }

    @Test
    public void loggedOutDetailShowsServerLoginRefusal() {
        ComposeDetailActivity screen = Robolectric.buildActivity(ComposeDetailActivity.class,
                tapRow(1, R.id.to_detail)).setup().get();
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.lv_imgs)).getChildCount());
    }
}
