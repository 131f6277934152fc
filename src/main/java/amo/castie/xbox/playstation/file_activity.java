/*
 * Lists the downloads folder by entry name in sorted order. A tap passes the chosen path to
 * CastieGUI's static browseTo or getReadyToPlay, then closes this screen.
 */
package amo.castie.xbox.playstation;

import amo.utils.Utils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The downloads folder (Castie/Downloads under the app's files folder); a tap hands the file to CastieGUI.
public class file_activity extends AppCompatActivity {
    /**
     * Kept beside the adapter of names. Both come from the same sorted array, so a row's position
     * indexes the matching File.
     */
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_activity);
        files = new File(Utils.getFilesDirStringAbsolute(this), "Castie/Downloads").listFiles();
        // listFiles gives null when the folder is missing or cannot be read. An empty array then
        // shows the empty view.
        if (files == null) files = new File[0];
        // File compares by path name, so entries appear in name order.
        Arrays.sort(files);
        List<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        ListView lv = (ListView) findViewById(R.id.scr_list);
        lv.setEmptyView(findViewById(R.id.scr_empty));
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files[position];
                // A folder (e.g. a torrent's) opens in the media browser, a file plays on resume.
                if (f.isDirectory())
                    CastieGUI.browseTo(f.getAbsolutePath());
                else
                    CastieGUI.getReadyToPlay(f.getAbsolutePath(), f.getName());
                // Closing returns to the previous screen without waiting for the path to be
                // handled.
                finish();
            }
        });
    }
}
