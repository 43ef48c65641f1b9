/*
 * Checks the home tab of the main screen. It covers the looping banner pager with its dots, where
 * each banner opens either a web page or a goods detail, and the status, colour, button label,
 * price and issuer of goods rows. A pull reloads the list from the backend, while a pull that gets
 * nothing back keeps what is shown. Answers that arrive after the screen is destroyed are dropped,
 * and the login tip is shown and hidden. home() builds MainActivity and keeps its controller, so
 * started() and the lifecycle calls act on that same instance; row() builds rows offset past the
 * list headers.
 */
package top.caldaza.hxtp.ui.home;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.model.BannerBean;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.goods.GoodsDetailActivity;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.UserUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppTestBase {

    /**
     * Replaced on each home() call, so started() and pause or resume always act on the activity
     * built last.
     */
    private ActivityController<MainActivity> controller;

    /** MainActivity past the terms, with its home list filled from the backend. */
    private View home() {
        UserSPManager.saveVlaueByKey("TOS", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View home = null;
        // Picks the HomeFragment among the attached fragments; if none is found, home stays null
        // and the next line throws.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = f.getView();
        }
        ListView list = home.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == list.getHeaderViewsCount() + 5);
        return home;
    }

    private static View row(View home, int i) {
        ListView list = home.findViewById(R.id.listview);
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shows(View v, int drawable) {
        // Compares constant states rather than the drawables themselves, since each getDrawable
        // call returns its own Drawable object.
        return v.getBackground().getConstantState() == ContextCompat.getDrawable(v.getContext(), drawable).getConstantState();
    }

    private Intent started() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void bannersLoopWithDotsAndOpenUrlOrGoods() {
        View home = home();
        ViewPager pager = home.findViewById(R.id.vp_banner);
        LinearLayout dots = home.findViewById(R.id.view_indicator);
        waitFor(() -> dots.getChildCount() == 3 && pager.getChildCount() > 1);
        // A count of Integer.MAX_VALUE lets the pager keep scrolling; it starts at 300000, which
        // divides by 3, so dot 0 is focused.
        assertEquals(Integer.MAX_VALUE, pager.getAdapter().getCount());
        assertEquals(300000, pager.getCurrentItem());
        assertTrue(shows(dots.getChildAt(0), R.drawable.page_indicator_focused));
        int urls = 0;
        // Only the pages the pager has built are tapped. Each banner's tag holds its bean:
        // jumpType 2 opens the web page, and any other type opens the detail for jumpId.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View banner = pager.getChildAt(i).findViewById(R.id.banner);
            BannerBean.Banner bean = (BannerBean.Banner) banner.getTag();
            banner.performClick();
            Intent next = started();
            if (bean.jumpType == 2) {
                assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(next.getStringExtra(WebviewActivity.EXTRA_URL).endsWith("/page.html?p=event"));
                urls++;
            } else {
                assertEquals(GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(bean.jumpId, next.getStringExtra("collectionId"));
            }
        }
        assertEquals(1, urls);
        // 300004 leaves 1 when divided by 3, so dot 1 gains focus and dot 0 goes back to plain.
        pager.setCurrentItem(300004);
        assertTrue(shows(dots.getChildAt(1), R.drawable.page_indicator_focused));
        assertTrue(shows(dots.getChildAt(0), R.drawable.page_indicator));
    }

    @Test
    public void goodsRowsShowStatusPriceIssuerOpenDetailAndRefresh() throws Exception {
        View home = home();
        View onSale = row(home, 0);
        assertEquals("青铜鼎·壹", text(onSale, R.id.collection_name));
        assertEquals("正在热售", text(onSale, R.id.status));
        // On-sale status is blue; sold out is grey and has a grey button background.
        assertEquals(ContextCompat.getColor(onSale.getContext(), R.color.colorBlue),
                ((TextView) onSale.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("立即购买", text(onSale, R.id.to_detail));
        assertEquals("¥ 99.00", text(onSale, R.id.goods_price));
        assertEquals("长安文创", text(onSale, R.id.fxf_name));
        View soldOut = row(home, 2);
        assertEquals("已售罄", text(soldOut, R.id.status));
        assertEquals(ContextCompat.getColor(onSale.getContext(), R.color.colorGrey),
                ((TextView) soldOut.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("已结束", text(soldOut, R.id.to_detail));
        assertTrue(shows(soldOut.findViewById(R.id.to_detail), R.drawable.grey_corner_but));
        View coming = row(home, 3);
        assertTrue(text(coming, R.id.status).matches("敬请期待：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d开售"));
        assertTrue(text(coming, R.id.to_detail).endsWith(" 敬请期待"));

        onSale.findViewById(R.id.to_detail).performClick();
        Intent next = started();
        assertEquals(GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
        // Row 0 is collection 1.
        assertEquals("1", next.getStringExtra("collectionId"));

        // Another buyer takes what data.json leaves of collection 2; a pull reloads the list.
        login(USER);
        call("POST", "/orders/placeOrder", "cgId=2&bugNum=38");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeLayout);
        // The spinner's finishing animation, which hands the pull to the listener, needs real frames.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first so the wait below can see the reload switch it off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // Row 1 now reads sold out, which shows the list was loaded again rather than kept.
        assertEquals("已售罄", text(row(home, 1), R.id.status));

        // A pull that finds no banners and no goods keeps what is shown, and both still scroll.
        synchronized (server) {
            ((List<?>) field(field(server, "seed"), "banners")).clear();
            ((Map<?, ?>) field(server, "colls")).clear();
        }
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // With banners and goods emptied on the backend, the reload's answers still leave row 0
        // and the three dots as before.
        settle();
        assertEquals("青铜鼎·壹", text(row(home, 0), R.id.collection_name));
        ViewPager pager = home.findViewById(R.id.vp_banner);
        // Landing on dot 1 works only if the three banners from the earlier load are still in
        // place.
        pager.setCurrentItem(300004);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(((LinearLayout) home.findViewById(R.id.view_indicator)).getChildAt(1), R.drawable.page_indicator_focused));
    }

    @Test
    public void answersAfterLeavingAreDropped() {
        UserSPManager.saveVlaueByKey("TOS", true);
        synchronized (server) { // the backend answers once the screen is gone
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        // The answers are delivered to the destroyed activity here; the test passes as long as
        // nothing throws.
        settle();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's own class, so an inherited field throws
        // NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void loginTipShownLoggedOutOpensLoginClosesAndGoesOnceLoggedIn() throws Exception {
        View home = home();
        View tip = home.findViewById(R.id.login_tip_area);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.findViewById(R.id.to_login).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        login(USER);
        // After login, a pause and resume of the same activity is what hides the tip.
        controller.pause().resume();
        assertEquals(View.GONE, tip.getVisibility());

        // After logout a fresh MainActivity is built and shows the tip again; its close button
        // hides it without logging in.
        UserUtil.logout();
        View again = home();
        View tip2 = again.findViewById(R.id.login_tip_area);
        assertEquals(View.VISIBLE, tip2.getVisibility());
        tip2.findViewById(R.id.to_close).performClick();
        assertEquals(View.GONE, tip2.getVisibility());
    }
}
