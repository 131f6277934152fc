/*
 * Lists the bookmarks from BookmarkUtil.getBookMarks, one row each, and on a tap passes the chosen
 * CastieBookmark to CastieGUI.loadBookmark and closes the screen. A row's position is also the
 * bookmark's index, because both lists are filled in the same order.
 */
package amo.castie.xbox.playstation;

import amo.utils.BookmarkUtil;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

// The saved bookmarks; a tap hands the bookmark to CastieGUI, which opens it on resume.
public class CastieBookmarks extends AppCompatActivity {
    /**
     * Kept as a field so the click handler can map a row position back to its bookmark.
     */
    private List<CastieBookmark> bookmarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.castiebookmarks);
        bookmarks = BookmarkUtil.getBookMarks(this);
        List<String> titles = new ArrayList<>();
        // A bookmark whose title is null or empty shows its URL, so no row is blank.
        for (CastieBookmark bm : bookmarks)
            titles.add(bm.getTitle() == null || bm.getTitle().equals("") ? bm.getUrl() : bm.getTitle());
        ListView lv = (ListView) findViewById(R.id.scr_list);
        // With no bookmarks, the scr_empty view shows in place of the list.
        lv.setEmptyView(findViewById(R.id.scr_empty));
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CastieGUI.loadBookmark(bookmarks.get(position));
                // Closing this screen returns control to CastieGUI.
                finish();
            }
        });
    }
}
