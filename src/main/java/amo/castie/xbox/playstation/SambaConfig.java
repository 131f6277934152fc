/*
 * Shows the SMB servers stored by SambaServers and lets the user delete one. Each onResume reloads
 * the list from preferences through refresh, so the screen matches what is saved. A confirmed
 * removal edits that same in-memory list by row position, saves the whole list back and reloads
 * it.
 */
package amo.castie.xbox.playstation;

import amo.smb.SambaServers;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** The configured SMB servers; a tap offers to remove one. */
public class SambaConfig extends AppCompatActivity {
    /**
     * The list the adapter shows. A tapped row's position indexes into it, so it is always
     * replaced together with the adapter.
     */
    private List<SambaServers> servers;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.smb_servers);
        setContentView(R.layout.sambaconfig);
        list = (ListView) findViewById(R.id.smb_list);
        list.setEmptyView(findViewById(R.id.smb_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(SambaConfig.this).setTitle(servers.get(position).name)
                        .setMessage(R.string.smb_remove)
                        .setPositiveButton(R.string.smb_remove_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured when the row was tapped, and refresh after
                                // saving rebuilds the list and the adapter so later taps line up
                                // again.
                                servers.remove(position);
                                SambaServers.save(SambaConfig.this, servers);
                                refresh();
                            }
                        })
                        .setNegativeButton(R.string.stCANCEL, null).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        servers = SambaServers.load(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, servers));
    }
}
