/*
 * Links the toolbar's drawer button to the drawer layout, with app_name as both the open and close
 * accessibility text. Opening and closing just defer to the base class, while sliding also
 * restyles the GUI's navigation view.
 */
package amo.castie.xbox.playstation;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

final class NavigationDrawerToggle extends ActionBarDrawerToggle {
    final CastieGUI gui;

    NavigationDrawerToggle(CastieGUI gui, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        this.gui = gui;
    }

    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
    }

    @Override
    public final void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
    }

    @Override
    public final void onDrawerSlide(View view, float slideOffset) {
        super.onDrawerSlide(view, slideOffset);
        // A null tint list lets menu icons keep their own colours; this and the bg_grad background
        // are reapplied on every slide event.
        gui.navigationView.setItemIconTintList(null);
        gui.navigationView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.bg_grad));
    }
}
