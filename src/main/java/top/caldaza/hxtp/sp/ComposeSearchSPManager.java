/*
 * Keeps the compose search history as one newline-separated string in a private preferences file.
 * saveKeyword prepends each new entry, so getHistryKeyword returns entries newest first. clearAll
 * deletes the whole string at once.
 */
package top.caldaza.hxtp.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.kr.util.AppUtil;
import com.kr.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Description:商品合成历史记录的SP工具类</p>
 */

public class ComposeSearchSPManager {
    //搜索历史SP
    private static final SharedPreferences SP = AppUtil.getContext().getSharedPreferences("composeSearch", Context.MODE_PRIVATE);
    //SP存储的key
    private static final String KEY = "search_Keyword";

    public static List<String> getHistryKeyword() {
        List<String> data = new ArrayList<>();
        String keyword = SP.getString(KEY, "");
        // Splits on newlines and skips empty pieces, so no blank entry reaches callers.
        String[] keys = keyword.split("\\n");
        for (String key : keys) {
            if (!StringUtil.isEmpty(key))
                data.add(key);
        }
        return data;
    }

    public static void saveKeyword(String newKeyword) {
        newKeyword = newKeyword.trim();
        if (StringUtil.isEmpty(newKeyword))
            return;
        String oldKeyword = SP.getString(KEY, "");
        // Input is trimmed before this check, so "ab " matches a saved "ab". An existing entry is
        // neither duplicated nor moved to the front.
        if (Arrays.asList(oldKeyword.split("\\n")).contains(newKeyword))
            return;
        // commit writes synchronously. The history grows without any size limit.
        SP.edit().putString(KEY, newKeyword + "\n" + oldKeyword).commit();
    }

    public static void clearAll() {
        SP.edit().remove(KEY).apply();
    }
}
