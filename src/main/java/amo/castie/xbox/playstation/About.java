/*
 * Fills the about screen's version label with the string resource scr_version, the package's
 * versionName, and Constants.castieVer in parentheses.
 */
package amo.castie.xbox.playstation;

import android.os.Bundle;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

// The about screen: the app's name and version.
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Stays empty when the package lookup throws, so the label is still set, just without a
        // versionName.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.scr_version)).setText(getString(R.string.scr_version) + " " + version + " (" + Constants.castieVer + ")");
    }
}
