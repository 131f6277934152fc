/*
 * Shows the preferences from R.xml.settings and handles the one clickable entry in code.
 */
package amo.castie.xbox.playstation;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

// The settings screen: edits the default preferences that CastieGUI reads in onCreate and reReadPrefs.
public class EditSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // settings.xml must hold a preference with the key clearCache, or findPreference returns
        // null here.
        findPreference("clearCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only sets a flag through CastieGUI; the toast appears at once.
                CastieGUI.setClearWVCache(true);
                Toast.makeText(EditSettings.this, R.string.scr_cache_cleared, Toast.LENGTH_SHORT).show();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
