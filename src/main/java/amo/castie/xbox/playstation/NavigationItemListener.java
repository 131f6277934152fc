/*
 * Handles a navigation menu selection by posting a NavigationItemRunnable with the item id to the
 * UI thread; returning true marks the item as selected.
 */
package amo.castie.xbox.playstation;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    final CastieGUI gui;

    NavigationItemListener(CastieGUI gui) {
        this.gui = gui;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        gui.runOnUiThread(new NavigationItemRunnable(this, itemId));
        return true;
    }
}
