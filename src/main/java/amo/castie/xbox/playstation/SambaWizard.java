/*
 * Reads the form, normalises host, name and share, and saves the server into the list kept by
 * SambaServers, then closes. Saving under an existing name replaces that server.
 */
package amo.castie.xbox.playstation;

import amo.smb.SambaServers;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/** Adds an SMB server to the list that MediaFragment browses. */
public class SambaWizard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.smb_add);
        setContentView(R.layout.sambawizard);
        findViewById(R.id.smb_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String host = text(R.id.smb_host).replace("smb://", "").replace("/", "");
                if (host.equals("")) {
                    Toast.makeText(SambaWizard.this, R.string.smb_nohost, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The name is the first segment of /stream.smb/<name>/<path>, so it holds no slash.
                String name = text(R.id.smb_name).replace("/", "_");
                // With no name given, the host doubles as the name.
                if (name.equals("")) name = host;
                List<SambaServers> list = SambaServers.load(SambaWizard.this);
                // Walks backwards so a removal does not shift entries still to be checked. Every
                // entry with this name goes, which keeps names unique.
                for (int i = list.size() - 1; i >= 0; i--)
                    if (list.get(i).name.equals(name)) list.remove(i);
                // Leading and trailing slashes are cut from the share, so "/media/" becomes
                // "media" and getUrl adds exactly one slash.
                list.add(new SambaServers(name, host, text(R.id.smb_share).replaceAll("^/+|/+$", ""),
                        text(R.id.smb_user), text(R.id.smb_pass)));
                SambaServers.save(SambaWizard.this, list);
                finish();
            }
        });
    }

    /**
     * The trimmed text of the EditText with this id.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
