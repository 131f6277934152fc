package amo.castie.xbox.playstation;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

final class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
    final CastieGUI gui;

    NavigationItemListener(CastieGUI castiegui) {
        super();
        gui = castiegui;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuitem) {
        final int itemId = menuitem.getItemId();
        // Selection is handled later on the UI thread. Returning true marks the item as selected.
        gui.runOnUiThread(new NavigationItemRunnable(this, itemId));
        return true;
    }
}
