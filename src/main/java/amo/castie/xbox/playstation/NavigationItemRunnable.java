/*
 * Carries out one navigation menu choice on the UI thread and then closes the drawer. Some ids
 * switch the GUI's browser path, some start other activities, one casts the local screen, and home
 * returns the media fragment to its root.
 */
package amo.castie.xbox.playstation;

import android.content.Intent;
import android.util.Log;

final class NavigationItemRunnable implements Runnable {
    final NavigationItemListener parent;
    final int itemId;

    NavigationItemRunnable(NavigationItemListener parent, int itemId) {
        this.parent = parent;
        this.itemId = itemId;
    }

    @Override
    public final void run() {
        switch (itemId) {
            // Unknown ids do nothing beyond closing the drawer.
            default:
                break;
            case R.id.ni_fe:
                parent.gui.OnPathChanged("BrowserFeatured");
                break;
            case R.id.ni_wb:
                parent.gui.OnPathChanged("Browser");
                break;
            case R.id.ni_up:
                parent.gui.startActivity(new Intent(parent.gui.getBaseContext(), amoUpgrade.class));
                break;
            case R.id.ni_ab:
                parent.gui.startActivity(new Intent(parent.gui.getBaseContext(), About.class));
                break;
            case R.id.ni_set:
                parent.gui.startActivity(new Intent(parent.gui.getBaseContext(), EditSettings.class));
                break;
            case R.id.ni_mi:
                parent.gui.castLocalScreen();
                break;
            case R.id.ni_help:
                parent.gui.OnPathChanged("BrowserSupport");
                break;
            case R.id.ni_bm:
                parent.gui.startActivity(new Intent(parent.gui.getBaseContext(), CastieBookmarks.class));
                break;
            case R.id.ni_down:
                parent.gui.startActivity(new Intent(parent.gui.getBaseContext(), file_activity.class));
                break;
            case R.id.ni_home:
                // The media fragment is looked up by the tag "4"; if none is found, the choice is
                // only logged and the drawer closes.
                MediaFragment mediaFragment = (MediaFragment) parent.gui.getFragmentManager().findFragmentByTag("4");
                try {
                    if (mediaFragment != null) {
                        parent.gui.showHideFragment(true);
                        mediaFragment.browseToGlobalRoot();
                        // This break leaves the switch and skips the log line below; closeDrawers
                        // still runs.
                        break;
                    }
                    Log.i(CastieGUI.TAG, "unknown frag...");
                } catch (Exception e) {
                    // Failures while showing the fragment or browsing are swallowed and printed
                    // only in debug mode.
                    if (parent.gui.isDebug) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        parent.gui.drawerLayout.closeDrawers();
    }
}
