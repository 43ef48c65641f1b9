/*
 * Drives the collection search screen from the first tab. A keyword stored beforehand shows up as
 * history, and a search can come from the keyboard action, a history tag or the search button.
 * Each search fills the result grid or the no-result view and goes to the front of the stored
 * history. Opening a result goes to login while logged out and to the detail screen once logged
 * in, and deleting history empties both the tag row and the store. A second test checks the store
 * on its own: newest first, trimmed, no repeats and no blanks.
 */
package top.caldaza.hxtp.ui.compose;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

import top.caldaza.hxtp.AppTestBase;
import top.caldaza.hxtp.R;
import top.caldaza.hxtp.sp.ComposeSearchSPManager;
import top.caldaza.hxtp.ui.main.LoginActivity;
import top.caldaza.hxtp.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchComposeTest extends AppTestBase {

    /**
     * Joins the text of each history tag's label in child order, each followed by ';'. Tags "a"
     * then "b" give "a;b;", and an empty row gives "".
     */
    private static String labels(FlexboxLayout history) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < history.getChildCount(); i++) {
            s.append(((TextView) history.getChildAt(i).findViewById(R.id.label)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void searchSavesHistoryAndOpensDetailBehindLogin() throws Exception {
        // Stored before the tab opens, so the history shown first holds just this one keyword.
        ComposeSearchSPManager.saveKeyword("盛世");
        MainActivity main = ComposeTabTest.openTab(R.id.tab1);
        main.findViewById(R.id.search).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SearchComposeActivity search = Robolectric.buildActivity(SearchComposeActivity.class, open).setup().get();
        EditText field = search.findViewById(R.id.search_keyword);
        View historyArea = search.findViewById(R.id.history_area);
        FlexboxLayout history = search.findViewById(R.id.history_keywords);
        GridView grid = search.findViewById(R.id.search_result);
        // Lets work posted on the main looper run for 300 ms before the history area is checked.
        shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, historyArea.getVisibility());
        assertEquals("盛世;", labels(history));

        field.setText("金玉");
        // Searches as the keyboard's search key would; the grid gets its adapter only after the
        // backend answers, hence the wait.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("金玉满堂;", ComposeTabTest.names(grid));
        assertEquals(View.GONE, historyArea.getVisibility());

        // Focusing the field again brings the history back, with the keyword just searched in
        // front of the older one.
        field.requestFocus();
        assertEquals("金玉;盛世;", labels(history));
        // Child 1 is the older keyword; tapping it copies it into the field and searches again.
        history.getChildAt(1).findViewById(R.id.label).performClick();
        assertEquals("盛世", field.getText().toString());
        waitFor(() -> ComposeTabTest.names(grid).equals("盛世华章;"));

        field.setText("无此藏品");
        search.findViewById(R.id.to_search).performClick();
        waitFor(() -> search.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        // All three searches are stored newest first, including the one that found nothing.
        assertEquals(Arrays.asList("无此藏品", "金玉", "盛世"), ComposeSearchSPManager.getHistryKeyword());
        search.findViewById(R.id.clear_keyword).performClick();
        assertEquals("", field.getText().toString());

        field.setText("长安");
        search.findViewById(R.id.to_search).performClick();
        waitFor(() -> grid.getVisibility() == View.VISIBLE && ComposeTabTest.names(grid).equals("锦绣长安;"));
        // Position 0 is the single result; while logged out the tap starts login instead of the
        // detail.
        grid.performItemClick(null, 0, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        login(USER);
        grid.performItemClick(null, 0, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ComposeDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the collection id as the string extra cgId.
        assertEquals("7", detail.getStringExtra("cgId"));

        field.requestFocus();
        // Focus is requested first so the history row is shown while to_del is tapped.
        search.findViewById(R.id.to_del).performClick();
        assertEquals(0, history.getChildCount());
        assertTrue(ComposeSearchSPManager.getHistryKeyword().isEmpty());
    }

    @Test
    public void historyStoreKeepsNewestFirstWithoutRepeatsOrBlanks() {
        ComposeSearchSPManager.saveKeyword("青铜");
        ComposeSearchSPManager.saveKeyword("  ");
        ComposeSearchSPManager.saveKeyword(" 唐三彩 ");
        ComposeSearchSPManager.saveKeyword("青铜");
        ComposeSearchSPManager.saveKeyword("");
        assertEquals(Arrays.asList("唐三彩", "青铜"), ComposeSearchSPManager.getHistryKeyword());
        ComposeSearchSPManager.clearAll();
        assertTrue(ComposeSearchSPManager.getHistryKeyword().isEmpty());
    }
}
