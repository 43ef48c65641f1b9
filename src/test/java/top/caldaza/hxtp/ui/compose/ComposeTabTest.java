/*
 * Drives MainActivity's compose tab. openTab saves the TOS flag, grants storage write and switches
 * to a footer tab, and helpers read the grid's names and choose dropdown options. The test checks
 * the first categories and grid from the server, the login gate on grid taps, and how picking a
 * level or a type queries again. It ends with an empty result that hides the grid.
 */
package top.caldaza.hxtp.ui.compose;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ComposeTabTest extends AppTestBase {

    /** MainActivity as the app starts it once the terms are saved, switched to a footer tab. */
    static MainActivity openTab(int tab) {
        // Stored before MainActivity is built, so its setup sees the terms as already saved.
        UserSPManager.saveVlaueByKey("TOS", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        // With a condition that is always true, waitFor just idles the main looper once and
        // returns.
        waitFor(() -> true);
        return main;
    }

    /**
     * Builds each cell afresh and joins the goods_name texts, each followed by ';', for example
     * "金玉满堂;锦绣长安;"; an adapter with no items gives "".
     */
    static String names(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            s.append(((TextView) cell.findViewById(R.id.goods_name)).getText()).append(';');
        }
        return s.toString();
    }

    /**
     * Opens the dropdown, then clicks each option whose content text equals name exactly; if no
     * option matches, nothing is clicked.
     */
    private static void pick(MainActivity main, int dropdown, String name) {
        main.findViewById(dropdown).performClick();
        LinearLayout options = main.findViewById(R.id.search_option_area);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView row = options.getChildAt(i).findViewById(R.id.content);
            if (name.contentEquals(row.getText())) row.performClick();
        }
    }

    @Test
    public void categoriesFromServerFillGridAndDropdownsQueryAgain() throws Exception {
        MainActivity main = openTab(R.id.tab1);
        GridView grid = main.findViewById(R.id.search_result);
        waitFor(() -> grid.getAdapter() != null);
        TextView type = (TextView) ((LinearLayout) main.findViewById(R.id.coll_type)).getChildAt(0);
        TextView level = (TextView) ((LinearLayout) main.findViewById(R.id.coll_level)).getChildAt(0);
        assertEquals("系列合成", type.getText().toString());
        assertEquals("初级合成", level.getText().toString());
        assertEquals("金玉满堂;锦绣长安;", names(grid));

        grid.performItemClick(null, 1, 0);
        // While logged out, the tap starts LoginActivity instead of the detail.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        login(USER);
        grid.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ComposeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The second recipe carries cgId 7, between the list screen's 6 and 8.
        assertEquals("7", detail.getStringExtra("cgId"));

        pick(main, R.id.coll_level, "进阶合成");
        // Choosing an option hides search_option_area at once; the new grid contents arrive later
        // over HTTP.
        assertEquals(View.GONE, main.findViewById(R.id.search_option_area).getVisibility());
        waitFor(() -> names(grid).equals("盛世华章;"));

        pick(main, R.id.coll_type, "限时活动");
        // Switching the type to 限时活动 also changes the level label to 节日限定.
        assertEquals("节日限定", level.getText().toString());
        View noResult = main.findViewById(R.id.no_result);
        // That query returns no recipes, so no_result is shown and the grid is hidden.
        waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getVisibility());
    }
}
