/*
 * Parses the bookmarks policy's JSON list into Bookmark objects and supplies the one-entry table
 * mapping its key to policy id 1300.
 */
package app.bookmarks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksPolicyUtils {

    private static Map<String, Integer> policyIds = null;

    public static List<Bookmark> parseBookmarks(String jsonArray) {
        final List<Bookmark> bookmarks = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonArray);
            final int len = array.length();
            for (int i = 0; i < len; ++i) {
                // Parsing stops at the first bad entry but keeps the earlier ones. For
                // [{"Label":"A","Url":"u"},{"Label":"B"}], getString throws on the missing Url,
                // the exception is logged, and a list holding only A is returned.
                JSONObject node = array.getJSONObject(i);
                final String name = node.getString("Label");
                final String url = node.getString("Url");
                if (name != null && url != null) {
                    bookmarks.add(new Bookmark(name, url));
                }
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause("BookmarksPolicyUtils", "getBookmarks ", e);
        }
        return bookmarks;
    }

    public static Map<String, Integer> getPolicyIds() {
        // The map is built on the first call and the same map is returned afterwards.
        if (policyIds == null) {
            policyIds = new HashMap<>();
            policyIds.put("BookmarksToAdd", 1300);
        }
        return policyIds;
    }
}
