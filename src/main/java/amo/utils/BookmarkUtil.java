/*
 * Stores bookmarks as a JSON array of title, url and artUrl objects in the preferences from
 * Utils.prefs, and reads them back as CastieBookmark objects. Each add reads, appends and writes
 * the whole array.
 */
package amo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import amo.castie.xbox.playstation.CastieBookmark;

// Bookmarks kept as a JSON array in pref "bookmarks".
public class BookmarkUtil {
    // false for a duplicate URL or on error
    public static synchronized boolean addBookMark(CastieBookmark bm) {
        try {
            SharedPreferences p = Utils.prefs();
            JSONArray all = new JSONArray(p.getString("bookmarks", "[]"));
            // Matching is exact string equality on the URL.
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("url").equals(bm.getUrl())) return false;
            all.put(new JSONObject().put("title", bm.getTitle()).put("url", bm.getUrl())
                    .put("artUrl", bm.getArtUrl()));
            // commit writes synchronously and returns whether the write succeeded, which becomes
            // the result.
            return p.edit().putString("bookmarks", all.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    public static List<CastieBookmark> getBookMarks(Context c) {
        List<CastieBookmark> list = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(Utils.prefs().getString("bookmarks", "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                // url is required. An entry without it throws, ending the loop and returning the
                // bookmarks read so far. artUrl falls back to null.
                list.add(new CastieBookmark(o.optString("title"), o.getString("url"), o.optString("artUrl", null), null));
            }
        } catch (Exception e) { }
        return list;
    }
}
